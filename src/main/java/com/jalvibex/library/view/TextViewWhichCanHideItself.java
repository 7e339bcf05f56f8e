/*
 * TextView that removes itself from layout (GONE) whenever its text is null or empty and shows
 * itself otherwise. Visibility is checked after construction, using any text set by the superclass
 * constructor, and again after each setText(CharSequence, BufferType) call.
 */
package com.jalvibex.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TextViewWhichCanHideItself extends TextView {
    public TextViewWhichCanHideItself(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(getText());
    }

    public TextViewWhichCanHideItself(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(getText());
    }

    public TextViewWhichCanHideItself(Context context) {
        super(context);
        setVisibility(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        setVisibility(text);
    }

    /**
     * GONE rather than INVISIBLE, so an empty label takes no layout space.
     */
    private void setVisibility(CharSequence text) {
        if (text == null || text.length() == 0) {
            setVisibility(View.GONE);
        }
        else {
            setVisibility(View.VISIBLE);
        }
    }
}
