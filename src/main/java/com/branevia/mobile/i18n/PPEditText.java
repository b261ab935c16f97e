/*
 * Extends EditText with hooks that run after the framework handles a cut, copy or paste menu
 * action. After a paste, it hands the field's text to a registered callback.
 */
package com.branevia.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PPEditText extends EditText {

    PPEditTextCallback pasteCallback;

    public PPEditText(Context context) {
        super(context);
    }

    public PPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The framework action runs first, so onTextPaste sees the text with the clipboard
        // contents already inserted; the framework's return value is passed back unchanged.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id){
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }
        return consumed;
    }

    /**
     * The cut and copy hooks do nothing here; subclasses may override them.
     */
    public void onTextCut(){

    }

    public void onTextCopy(){

    }

    public void onTextPaste(){
        if(pasteCallback != null){
            pasteCallback.onAction(getEditableText());
        }
    }

    public void setPasteCallback(PPEditTextCallback pasteCallback) {
        this.pasteCallback = pasteCallback;
    }

    public static abstract class PPEditTextCallback{
        abstract public void onAction(CharSequence text);
    }
}
