/*
 * Bag of appearance settings with public fields and no logic of its own. Every value uses a boxed
 * type, so any of them can be left null, and nothing here gives a default or checks a value. The
 * fields fall into three groups by prefix: notification, Feedback and Report. Nothing here chooses
 * between the notification title text and its resource id.
 */
package com.jalvibex.library.data;

public class JalvibexAppearance {
    public String NotificationTitle;
    /**
     * Sits beside NotificationTitle; both can be set at once, and only callers decide which one is
     * used.
     */
    public Integer NotificationTitleResId;

    /**
     * Feedback settings start here; each is a separate nullable Integer with no link between them.
     */
    public Integer FeedbackActionBarColor;
    public Integer FeedbackBackgroundColor;
    public Integer FeedbackActionBarButtonBackgroundClickedColor;
    public Integer FeedbackIncomingBubbleColor;
    public Integer FeedbackOutgoingBubbleColor;
    public Integer FeedbackIncomingTextColor;
    public Integer FeedbackOutgoingTextColor;
    public Integer FeedbackDateTextColor;
    public Integer FeedbackTitleTextColor;
    public Integer FeedbackEmailSkipTextColor;
    public Integer FeedbackEmailSkipBackgroundClickedColor;
    public Integer FeedbackEmailBackgroundColor;
    public Integer FeedbackEmailContinueNotActiveColor;
    public Integer FeedbackEmailContinueActiveColor;
    public Integer FeedbackEmailContinueClickedColor;
    public Integer FeedbackInputTextColor;
    public Integer FeedbackInputTextHintColor;
    public Integer FeedbackBottomDelimiterColor;
    public Integer FeedbackLoadingBarBackgroundColor;
    public Integer FeedbackLoadingTextColor;
    public Integer FeedbackErrorTextColor;
    public Integer FeedbackVersionChangedBackgroundColor;
    public Integer FeedbackVersionChangedTextColor;

    /**
     * Report settings start here and follow the same nullable Integer pattern as the Feedback
     * group.
     */
    public Integer ReportActionBarColor;
    public Integer ReportActionBarTextColor;
    public Integer ReportActionBarButtonBackgroundClickedColor;
    public Integer ReportEditTextBackgroundColor;
    public Integer ReportBackgroundColor;
    public Integer ReportTextColor;
    public Integer ReportHintColor;
    public Integer ReportVersionColor;
    public Integer ReportSeverityLabelActiveColor;
}
