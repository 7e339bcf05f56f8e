/*
 * Receives a confirmation dialog's result, one method per button.
 */
package com.jalvibex.library.b;

public interface ConfirmationListener
{
	void onPositive();
	void onNegative();
}
