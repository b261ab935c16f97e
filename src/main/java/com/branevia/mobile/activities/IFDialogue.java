/*
 * Shows a stack of dialogue screens in a full-screen overlay attached to an activity's content
 * view. Each screen has a header with a title, a back button and a close button, above a content
 * area that is swapped out. newDialogue pushes a type, a title and a content view onto three
 * parallel lists indexed by itemsInStack. The update methods then redraw the header icons, the
 * title and the content from the top entry, and the overlay is shown. Going back only lowers the
 * counter, so old entries stay in the lists until a later push overwrites them or reset clears
 * them. The static builders make label-and-button content whose default button action dismisses
 * the whole dialogue.
 */
package com.branevia.mobile.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;

public class IFDialogue {

    /**
     * The full-screen overlay is shared by every IFDialogue on the same activity, because each one
     * finds it again by its tag. Its visibility is what show and hide toggle.
     */
    private RelativeLayout layout;
    private Activity callingActivity;
    private RelativeLayout dialogueHolder;

    // Dialogue Elements
    private TextView boxTitle;
    private Button boxBackIcon;
    private Button boxCloseIcon;
    private LinearLayout boxContainer;
    /**
     * Set by show and hide whether or not the overlay exists.
     */
    private boolean isVisible;
    private static final String TAG = "IFDialogue";

    /**
     * Parallel lists: index i of each list holds the type, title and content of the i-th stack
     * entry. After back navigation they can be longer than itemsInStack.
     */
    ArrayList<Integer> dialogueTypeRecordKeeper;
    ArrayList<String> dialogueTitleRecordKeeper;
    ArrayList<RelativeLayout> dialogueContentRecordKeeper;

    /**
     * Number of live stack entries. The top entry is at index itemsInStack - 1, and 0 means the
     * stack is empty.
     */
    private int itemsInStack;

    boolean firstRun;

    // ========================= CONSTRUCTOR ===========

    public IFDialogue (Activity callingActivity) {
        this.callingActivity = callingActivity;
        // android.R.id.content is the frame that holds the activity's own layout, so a view added
        // to it draws above that layout.
        ViewGroup root = (ViewGroup) this.callingActivity.findViewById(android.R.id.content);
        if (root == null) {
            PLog.e("root null! it's an activity or not?");
        } else {
            // Reusing the tagged overlay stops a second IFDialogue on the same activity from
            // adding another mask. initComponents then replaces whatever an earlier instance put
            // inside it.
            layout = (RelativeLayout) root.findViewWithTag("IFDialoguelayout");
            if (layout == null) {
                layout = new RelativeLayout(this.callingActivity);
                layout.setTag("IFDialoguelayout");
                layout.setBackgroundColor(IFToolBox.getColor(this.callingActivity, R.color.info_first_switcher_mask_color));
                layout.setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                );
                root.addView(layout);
            }
            // The lists must exist before reset clears them, and initComponents runs first so that
            // reset finds boxContainer and empties it.
            dialogueTypeRecordKeeper = new ArrayList<Integer>();
            dialogueTitleRecordKeeper = new ArrayList<String>();
            dialogueContentRecordKeeper = new ArrayList<RelativeLayout>();
            initComponents();
            firstRun = true;
            reset();
        }
    }

    @SuppressLint("InflateParams")
    private void initComponents() {
        // Clears any holder left in a reused overlay, so only one dialogue box sits in it.
        layout.removeAllViews();

        // The box is inflated with no parent, so the XML root's layout params are dropped and the
        // explicit MATCH_PARENT params below size it.
        dialogueHolder = (RelativeLayout) LayoutInflater
                .from(callingActivity)
                .inflate(R.layout.info_first_dialogue_box, null);
        layout.addView(dialogueHolder, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );

        boxContainer = (LinearLayout) dialogueHolder.findViewById(R.id.boxContainer);
        hide();
        boxTitle = (TextView) dialogueHolder.findViewById(R.id.boxTitle);
        boxBackIcon = (Button) dialogueHolder.findViewById(R.id.boxBackIcon);
        boxCloseIcon = (Button) dialogueHolder.findViewById(R.id.boxCloseIcon);
        // The header buttons are wired once here; the update methods later change only their
        // visibility.
        setUpNavigation();

        boxTitle.setTypeface(ViewUtils.getDefaultBoldTypeFace(getCallingActivity()));
        boxTitle.setTextColor(IFToolBox.getColor(getCallingActivity(), R.color.info_first_fragment_header_text));
        IFToolBox.setBackground(dialogueHolder.findViewById(R.id.boxHeader), new BackgroundShape(
                IFToolBox.getColor(getCallingActivity(), R.color.if_separator_color),
                null,
                Color.WHITE,
                new RectF(0, 0, 0, IFToolBox.getPX(getCallingActivity(), 1.5f)),
                0
        ));

        // Swallow touches so they don't reach the views beneath the dialogue
        dialogueHolder.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return true; // noop!
            }
        });
    }

    // ============================ BUILDER SUB ALERT BOX ===
    public static RelativeLayout getAlertBox(final IFDialogue parent, String text, String buttonText, View.OnClickListener onButtonClicked) {
        // Builds content for newDialogue: a centred label and, when buttonText is non-null, one
        // themed button. The label and the button share one params object, so each gets 16dp above
        // and below.
        final IFDialogue reference = parent;

        RelativeLayout alertBox = new RelativeLayout(reference.getCallingActivity());

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = IFToolBox.getPX(reference.getCallingActivity(), 16);
        buttonParams.setMargins(0, margin, 0, margin);

        // inner confirm container
        LinearLayout confirmBox = new LinearLayout(reference.getCallingActivity());
        confirmBox.setOrientation(LinearLayout.VERTICAL);

        // first line
        PPTextView label = new PPTextView(reference.getCallingActivity());
        TextViewCompat.setTextAppearance(label, R.style.info_first_dialogue_labels);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        confirmBox.addView(label, buttonParams);

        // TextBtn
        if (buttonText != null) {
            Button okButton = IFActivity.buildButton(reference.getCallingActivity(), IFActivity.BUTTON_THEMED);
            okButton.setText(buttonText);
            // With no listener the button calls dismiss, which clears the whole stack rather than
            // just this entry.
            if (onButtonClicked == null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reference.dismiss();
                    }
                });
            } else {
                okButton.setOnClickListener(onButtonClicked);
            }
            confirmBox.addView(okButton, buttonParams);
        }

        alertBox.addView(confirmBox, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        return alertBox;
    }

    // ============================= DYANAMIC CONTENT BUILDERS ===
    static RelativeLayout getConfirmBox(final IFDialogue parent, String text, String OKButtonText, String CANCELButtonText, View.OnClickListener OKonClick, View.OnClickListener CANCELonClick) {
        // Works like getAlertBox but allows up to two buttons, a themed OK and a plain cancel.
        // Each button is left out when its text is null and calls dismiss on parent when its
        // listener is null.
        final IFDialogue reference = parent;
        RelativeLayout alertBox = new RelativeLayout(reference.getCallingActivity());

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = IFToolBox.getPX(reference.getCallingActivity(), 16);
        buttonParams.setMargins(0, margin, 0, margin);

        // inner confirm container
        LinearLayout confirmBox = new LinearLayout(reference.getCallingActivity());
        confirmBox.setOrientation(LinearLayout.VERTICAL);

        // first line
        PPTextView label = new PPTextView(reference.getCallingActivity());
        TextViewCompat.setTextAppearance(label, R.style.info_first_dialogue_labels);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        confirmBox.addView(label, buttonParams);

        // The buttons get fresh params that drop the 16dp margins and keep only 5dp below, so the
        // stacked buttons sit close together while the label keeps its spacing.
        buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 0, 0, IFToolBox.getPX(reference.getCallingActivity(), 5));

        if (OKButtonText != null) {
            Button okButton = IFActivity.buildButton(reference.getCallingActivity(), IFActivity.BUTTON_THEMED);
            okButton.setText(OKButtonText);
            if (OKonClick == null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reference.dismiss();
                    }
                });
            } else {
                okButton.setOnClickListener(OKonClick);
            }
            confirmBox.addView(okButton, buttonParams);
        }

        if (CANCELButtonText != null) {
            Button cancelButton = IFActivity.buildButton(reference.getCallingActivity(), IFActivity.BUTTON_PLAIN);
            cancelButton.setText(CANCELButtonText);

            if (CANCELonClick == null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reference.dismiss();
                    }
                });
            } else {
                cancelButton.setOnClickListener(CANCELonClick);
            }

            confirmBox.addView(cancelButton, buttonParams);
        }

        alertBox.addView(confirmBox, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        return alertBox;
    }

    // ============================ HELPER FUNCTIONS =======

    // pushes a dialogue on top of the stack and displays it
    public void newDialogue(String dialogueTitle, RelativeLayout newContent, int dialogueType) {
        // When the counter equals the list size, every slot is live and the entry is appended.
        // When the counter is smaller, back navigation has left old slots, and the slot just above
        // the top is overwritten. Example: push A, B and C (size 3, counter 3), go back once
        // (counter 2, B shown), then push D: index 2 changes from C to D and the counter returns
        // to 3.
        if (itemsInStack == dialogueTitleRecordKeeper.size()) {
            dialogueTypeRecordKeeper.add(dialogueType);
            dialogueTitleRecordKeeper.add(dialogueTitle);
            dialogueContentRecordKeeper.add(newContent);
        } else if (itemsInStack < dialogueTitleRecordKeeper.size()) {
            dialogueTypeRecordKeeper.set(itemsInStack, dialogueType);
            dialogueTitleRecordKeeper.set(itemsInStack, dialogueTitle);
            dialogueContentRecordKeeper.set(itemsInStack, newContent);
        } else {
            // A counter above the list size leaves the lists, the counter and the overlay
            // unchanged.
            PLog.e("May day.. May day! Irregular navigation!!");
            return;
        }
        // The counter must rise before the updates, because each of them reads the top entry at
        // itemsInStack - 1.
        itemsInStack++;
        updateDialogueType();
        updateDialogueTitle();
        updateDialogueContent();
        show();
    }

    private void updateDialogueType() {
        // On an empty stack this does nothing and leaves the icons as they were.
        int topStackID = itemsInStack - 1;
        if (topStackID >= 0) {
            // Reset
            boxBackIcon.setVisibility(View.GONE);
            boxCloseIcon.setVisibility(View.GONE);

            boolean isFirstStack;
            // The back icon is never shown on the bottom entry, because there is nothing beneath
            // it to return to.
            if (topStackID == 0) { isFirstStack = true; } else { isFirstStack = false; }

            switch (dialogueTypeRecordKeeper.get(topStackID)) {
                case IFDialogue.DIALOGUE_CLOSE_ONLY:
                    boxBackIcon.setVisibility(View.GONE);
                    boxCloseIcon.setVisibility(View.VISIBLE);
                    PLog.i("IFDialogue type updated to :: CLOSE_ONLY");
                    break;
                case IFDialogue.DIALOGUE_BACK_ONLY:
                    boxCloseIcon.setVisibility(View.GONE);
                    if (!isFirstStack) {boxBackIcon.setVisibility(View.VISIBLE);}
                    PLog.i("IFDialogue type updated to :: BACK_ONLY");
                    break;
                case IFDialogue.DIALOGUE_NON_CANCELABLE:
                    boxBackIcon.setVisibility(View.GONE);
                    boxCloseIcon.setVisibility(View.GONE);
                    PLog.i("IFDialogue type updated to :: NON_CANCELABLE");
                    break;
                // An unknown type value falls through to the DEFAULT behaviour: the close icon is
                // visible, and the back icon shows on any entry above the bottom one.
                default:
                case IFDialogue.DIALOGUE_DEFAULT:
                    boxCloseIcon.setVisibility(View.VISIBLE);
                    if (!isFirstStack) {boxBackIcon.setVisibility(View.VISIBLE);}
                    PLog.i("IFDialogue type updated to :: DEFAULT");
                    break;
            }
        }
    }
    private void updateDialogueTitle() {
        int topStackID = itemsInStack - 1;
        if (topStackID >= 0) {
            boxTitle.setText(dialogueTitleRecordKeeper.get(topStackID));
            PLog.i("IFDialogue title updated to :: " + dialogueTitleRecordKeeper.get(topStackID));
        }
    }
    private void updateDialogueContent() {
        int topStackID = itemsInStack - 1;
        if (topStackID >= 0) {
            // Only one content view is attached at a time. The others stay referenced in the list,
            // so going back can attach them again.
            boxContainer.removeAllViews();
            boxContainer.addView(dialogueContentRecordKeeper.get(topStackID));
            PLog.i("IFDialogue content updated to contentKeeper[" + topStackID +"]");
        }
    }

    private void setUpNavigation() {
        boxBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IFDialogue.this.backClicked();
                PLog.e("IFDialogue :: onBackClicked");
            }
        });
        boxCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IFDialogue.this.closeClicked();
                PLog.e("IFDialogue :: onCloseClicked");
            }
        });
    }

    /**
     * Pops one entry directly, without the single-entry dismiss rule that navigateBack applies.
     */
    public void backClicked() {
        dialogueNavigateBack();
    }

    public void closeClicked() {
        dismiss();
    }

    /**
     * Returns true when the dialogue has used up the back press. With one visible entry it
     * dismisses, unless that entry is non-cancelable, in which case it returns false. With more
     * entries, or with one hidden entry, it pops. The non-cancelable check looks only at index 0,
     * so a higher entry of that type is popped like any other. Example: a counter of 3 pops to 2
     * and returns true; a counter of 0 returns false and changes nothing.
     */
    public boolean navigateBack() {
        boolean status = false;
        if (itemsInStack > 0) {
            status = true;
            if (itemsInStack == 1 && isVisible()) {
                if (dialogueTypeRecordKeeper.get(0) != DIALOGUE_NON_CANCELABLE) {
                    dismiss();
                } else {
                    status = false; // a non-cancelable dialogue can't be left
                }
            } else {
                dialogueNavigateBack();
            }
        }
        return status;
    }

    /**
     * Lowers the counter and redraws from the new top, keeping the list entries for the next push
     * to reuse. When the counter drops to 0, every update skips, so the last header and content
     * stay in place until reset or the next push.
     */
    private void dialogueNavigateBack() {
        PLog.i("IFDialogue back called :: " + itemsInStack);
        if (itemsInStack <= 0) {
            PLog.i("INVALLID :: " + itemsInStack);
        } else {
            if (itemsInStack > 0) { itemsInStack--; }
            itemsInStack = itemsInStack < 0 ? 0: itemsInStack;
            updateDialogueType();
            updateDialogueTitle();
            updateDialogueContent();
            PLog.i("IFDialogue back exiting :: " + itemsInStack);
        }
    }

    /**
     * Clears the stack before hiding, so the dialogue reopens from an empty stack with no content
     * attached.
     */
    public void dismiss () {
        reset();
        hide();
    }

    /**
     * Empties the container and all three lists and sets the counter to zero, but does not change
     * visibility. The constructor can call it directly because initComponents has already hidden
     * the overlay.
     */
    public void reset() {
        PLog.i("IFDialogue reset :: " + itemsInStack + " | " + dialogueTitleRecordKeeper.size() + " | " + dialogueTitleRecordKeeper.size() + " | " + firstRun + " | " + (boxContainer == null? "null": boxContainer.getChildCount()));
        if (boxContainer != null) {
            boxContainer.removeAllViews();
        }
        dialogueTitleRecordKeeper.clear();
        dialogueTypeRecordKeeper.clear();
        dialogueContentRecordKeeper.clear();
        itemsInStack = 0;
    }

    public void hide () {
        if (null != layout) { layout.setVisibility(View.GONE); }
        isVisible = false;
    }

    public void show () {
        if (null != layout) { layout.setVisibility(View.VISIBLE); }
        isVisible = true;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public Activity getCallingActivity() {
        return callingActivity;
    }

    /**
     * Dialogue types passed to newDialogue. updateDialogueType reads them to choose the header
     * icons, and navigateBack reads them to refuse leaving a non-cancelable bottom entry.
     */
    public static final int DIALOGUE_DEFAULT = 0;
    public static final int DIALOGUE_BACK_ONLY = 1;
    public static final int DIALOGUE_CLOSE_ONLY = 2;
    public static final int DIALOGUE_NON_CANCELABLE = 3;

}
