package com.jalvibex.library.data;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * What one report carries from the moment it is made until its bundle is formed. It travels as an
 * Intent extra to the report screen and is saved as bundleInfo.json in its generation.
 */
public class SendBundleInfo implements JsonSerializable, Serializable {
    private static final String sLogTag = SendBundleInfo.class.getSimpleName();

    public Report.Type Type;
    public IssueSeverity Severity;
    public String Summary;
    public String Description;
    public String Email;
    public CrashInfo CrashInfo;
    public CompositeVideoInfo VideoInfo;
    public com.jalvibex.library.serverapi.data.Environment Environment;
    public ScreenshotAttrs ScreenshotAttrs;
    public NoVideoReason NoVideoReason;
    public HashMap<String, Object> UserAttributes;

    private SendBundleInfo() {
    }

    public SendBundleInfo(NoVideoReason noVideoReason) {
        SessionManager session = SessionManager.getInstance();
        this.NoVideoReason = noVideoReason;
        this.Environment = session.buildEnvironment(session.getApplication());
        try {
            this.UserAttributes = JsonUtils.toMap(session.getSessionStore().getUserAttributes());
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to read user attributes", e);
        }
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity) {
        this(noVideoReason);
        this.Summary = summary;
        this.Description = description;
        this.Severity = severity;
    }

    /**
     * An unstable reason (recording not started yet) is replaced by the session's current one.
     */
    public void updateNoVideoReason() {
        if (NoVideoReason != null && !NoVideoReason.isStable()) {
            NoVideoReason = SessionManager.getInstance().getNoVideoReason();
        }
    }

    /**
     * The tokens, created_on and environment are set by the caller.
     */
    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest request = new CreateIssueRequest();
        request.type = Type == null ? null : Type.toString();
        request.severity = Severity == null ? 0 : Severity.getIntValue();
        request.summary = Summary;
        request.description = Description;
        request.email = Email;
        request.signatures = CrashInfo == null ? null : CrashInfo.signatures;
        return request;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("Type", Type == null ? null : Type.name());
            object.putOpt("Severity", Severity == null ? null : Severity.getIntValue());
            object.putOpt("Summary", Summary);
            object.putOpt("Description", Description);
            object.putOpt("Email", Email);
            object.putOpt("CrashInfo", CrashInfo == null ? null : CrashInfo.toJsonObject());
            object.putOpt("VideoInfo", VideoInfo == null ? null : VideoInfo.toJsonObject());
            object.putOpt("Environment", Environment == null ? null : Environment.toJsonObject());
            object.putOpt("ScreenshotAttrs", ScreenshotAttrs == null ? null : ScreenshotAttrs.toJsonObject());
            object.putOpt("NoVideoReason", NoVideoReason == null ? null : NoVideoReason.name());
            object.putOpt("UserAttributes", JsonUtils.toJsonObject(UserAttributes));
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return object;
    }

    public static SendBundleInfo fromJsonString(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            SendBundleInfo info = new SendBundleInfo();
            if (object.has("Type")) {
                info.Type = Report.Type.valueOf(object.getString("Type"));
            }
            if (object.has("Severity")) {
                info.Severity = IssueSeverity.fromIntValue(object.getInt("Severity"));
            }
            info.Summary = object.optString("Summary", null);
            info.Description = object.optString("Description", null);
            info.Email = object.optString("Email", null);
            info.CrashInfo = com.jalvibex.library.data.CrashInfo.fromJsonObject(object.optJSONObject("CrashInfo"));
            if (object.has("VideoInfo")) {
                info.VideoInfo = CompositeVideoInfo.fromJsonObject(object.getJSONObject("VideoInfo"));
            }
            if (object.has("Environment")) {
                info.Environment = com.jalvibex.library.serverapi.data.Environment.fromJsonObject(object.getJSONObject("Environment"));
            }
            info.ScreenshotAttrs = com.jalvibex.library.serverapi.data.ScreenshotAttrs.fromJsonObject(object.optJSONObject("ScreenshotAttrs"));
            if (object.has("NoVideoReason")) {
                info.NoVideoReason = com.jalvibex.library.data.NoVideoReason.valueOf(object.getString("NoVideoReason"));
            }
            info.UserAttributes = JsonUtils.toMap(object.optJSONObject("UserAttributes"));
            return info;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonString, e);
        }
        return null;
    }
}
