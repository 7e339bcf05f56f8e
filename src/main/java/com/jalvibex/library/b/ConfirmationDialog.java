/*
 * Shows a styled dialog with a title, a description and two text buttons, and reports the user's
 * choice to one optional ConfirmationListener. The constructor inflates the layout and binds the
 * views before returning, so every setter depends on initViews having run. Either button first
 * dismisses the dialog and then calls onPositive or onNegative.
 */
package com.jalvibex.library.b;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.gui.ViewUtils;

public class ConfirmationDialog extends Dialog
{
	protected TextView positiveButton;
	protected TextView negativeButton;
	
	private TextView titleView;
	private TextView descriptionView;
	
	private ConfirmationListener listener;
	
	public ConfirmationDialog(Context context)
	{
		super(context, R.style.JalvibexConfirmationDialog);
		
		setContentView(R.layout.jalvibex_standard_dialog);
		
		initViews();
	}
	
	/**
	 * This runs from the base constructor, so an overriding subclass runs it before its own field
	 * initializers.
	 */
	protected void initViews()
	{
		titleView = (TextView)findViewById(R.id.title);
		descriptionView = (TextView)findViewById(R.id.description);

		positiveButton = (TextView) findViewById(R.id.positiveButton);
		positiveButton.setOnClickListener(positiveClickListener);
		
		negativeButton = (TextView)findViewById(R.id.negativeButton);
		// A layout without a negative button leaves this field null, and no click listener is
		// attached to it.
		if(negativeButton != null)
			negativeButton.setOnClickListener(negativeClickListener);

		// Below API 21 the right and bottom padding of the content container are set to 5 dp
		// converted to pixels; left and top keep their layout values.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            View contentContainer = findViewById(R.id.contentContainer);
            int padding = ViewUtils.dipsToPixels(getContext(), 5f);
            contentContainer.setPadding(contentContainer.getPaddingLeft(), contentContainer.getPaddingTop(), padding, padding);
        }
	}
	
	@Override
	public void setTitle(int text)
	{
		titleView.setText(text);
	}

	public void setTitleText(String title)
	{
		titleView.setText(title);
	}
	
	public void setDescription(String description)
	{
		descriptionView.setText(description);
	}

	public void setPositiveText(String positiveText)
	{
	    // Labels are upper-cased with the dialog's context before they are shown.
	    positiveButton.setText(StringUtils.toUpperCase(getContext(), positiveText));
	}
	
	public void setNegativeText(String negativeText)
    {
	    negativeButton.setText(StringUtils.toUpperCase(getContext(), negativeText));
    }
	
	public void setListener(ConfirmationListener listener)
	{
		this.listener = listener;
	}
	
	private View.OnClickListener negativeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// The dialog is dismissed before the listener runs, and it is dismissed even when no
			// listener is set.
			dismiss();

			if(listener != null)
				listener.onNegative();
		}
	};
	
	private View.OnClickListener positiveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			dismiss();

			if(listener != null)
				listener.onPositive();
		}
	};
}
