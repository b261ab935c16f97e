/*
 * Extends TextView so that, outside the layout editor, text declared as a string resource in XML
 * is replaced by the value StringUtil serves for that id. Only the two-argument constructor also
 * applies a typeface named by the custom textViewType attribute.
 */
package com.branevia.mobile.i18n;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.utils.ui.ViewUtils;

public class PPTextView extends TextView{
    private static final String androidns = "http://schemas.android.com/apk/res/android";

    private String fontType;
    public PPTextView(Context context) {
        super(context);
    }

    public PPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()){
            applyTextResource(attrs);

            // The TypedArray is recycled right after reading, as the framework requires.
            TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.PPTextView);
            String fontType = a.getString(R.styleable.PPTextView_textViewType);
            a.recycle();


            if(fontType != null){
                this.fontType = fontType;
                applyFont(context,fontType);
            }

        }
    }

    private void applyFont(Context context, String fontType){
            // Only light_condenced maps to a typeface; any other value is stored in fontType but
            // leaves the default font.
            if(fontType.equals("light_condenced")){
                setTypeface(ViewUtils.getDefaultLightCondensedTypeFace(context));
            }
    }


    public PPTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) {
            applyTextResource(attrs);
        }
    }


    private void applyTextResource(AttributeSet attrs) {

        // Gives -1 when android:text is absent or a literal rather than a string resource
        // reference, and such text is left as the framework set it.
        int resourceID = attrs.getAttributeResourceValue(androidns, "text",-1);
        if(resourceID != -1){
            String serverString = StringUtil.getString(resourceID);
            if(serverString != null){
                setText(serverString);
            }
        }
    }

    public String getFontType() {
        return fontType;
    }

    /**
     * Only stores the name; it does not call applyFont, so the shown typeface is unchanged.
     */
    public void setFontType(String fontType) {
        this.fontType = fontType;
    }
}
