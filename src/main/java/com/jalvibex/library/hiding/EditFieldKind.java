package com.jalvibex.library.hiding;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/*package*/ enum EditFieldKind {
    None, GeneralEdit, PasswordEdit, EditContainer;

    /**
     * A tag wins over the view type, so a tagged EditText is reported as a container, not as a
     * password field.
     */
    static EditFieldKind classify(View v, boolean hasTag) {
        if (hasTag) {
            return EditContainer;
        } else if (v instanceof EditText) {
            EditText edit = (EditText) v;

            // Any one of the three password variations, text, web or number, makes the field a
            // password edit; a variation is a value of its class, not a set of bits.
            int variation = edit.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            if (variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) ||
            variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
            variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
                return PasswordEdit;
            } else {
                return GeneralEdit;
            }
        } else {
            return None;
        }
    }

}
