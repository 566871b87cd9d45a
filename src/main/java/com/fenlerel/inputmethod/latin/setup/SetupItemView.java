/*
 * Draws one setup step: the row inflates the setup_item layout into itself and fills it from the
 * setupTitle, setupSubtitle, setupStep and setupMaxWidth attributes. A completed step shows a
 * check image in place of its step label. The enabled state sets the backgrounds and text colors,
 * and a progress bar, when given, takes the subtitle's place. Width is capped at the maximum while
 * measuring.
 */
package com.fenlerel.inputmethod.latin.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.inputmethod.latin.R;

public class SetupItemView extends LinearLayout {
    private TextView stepLabel;
    private ImageView stepCheckImage;
    private String stepText;
    private TextView subtitleView;
    private TextView titleView;
    private RelativeLayout stepBackground;
    private ViewGroup background;
    private ViewGroup contentView;
    private boolean completed;
    private Button retryButton;
    private FrameLayout progressWrap;
    /**
     * Pixel cap from setupMaxWidth, or -1 when the attribute is missing, which onMeasure treats as
     * no cap.
     */
    private int maxWidth;

    public SetupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public SetupItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void setRetryButton(Button button) {
        this.retryButton = button;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        if (completed) {
            stepCheckImage.setVisibility(VISIBLE);
            stepLabel.setVisibility(GONE);
        } else {
            stepCheckImage.setVisibility(GONE);
            stepLabel.setVisibility(VISIBLE);
            // The label text is reapplied from stepText, read in init, on every uncompleted call.
            stepLabel.setText(stepText);
        }
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout's own root layout parameters are ignored and
        // addView gives it this LinearLayout's defaults.
        contentView = (ViewGroup) inflater.inflate(R.layout.setup_item, null);
        addView(contentView);

        // read attributes: title, subtitle, step label and maximum width
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SetupItemView, defStyle, 0);
        String title = ta.getString(R.styleable.SetupItemView_setupTitle);
        String subtitle = ta.getString(R.styleable.SetupItemView_setupSubtitle);
        stepText = ta.getString(R.styleable.SetupItemView_setupStep);
        maxWidth = ta.getDimensionPixelSize(R.styleable.SetupItemView_setupMaxWidth, -1);
        // Recycled once the four values are read, as the platform requires.
        ta.recycle();

        // set view objects
        progressWrap = (FrameLayout) contentView.findViewById(R.id.setup_progress_wrap);
        subtitleView = (TextView) contentView.findViewById(R.id.setup_subtitle);
        stepBackground = (RelativeLayout) contentView.findViewById(R.id.setup_step_bkgr);
        background = (ViewGroup) contentView.findViewById(R.id.setup_bkgr);
        titleView = (TextView) contentView.findViewById(R.id.setup_title);
        setRetryButton((Button) findViewById(R.id.setup_retry_language));

        // set view values
        setTitle(title);
        setSubtitle(subtitle);
        // stepLabel and stepCheckImage are looked up last, so setCompleted must not run before
        // init finishes; both constructors call init first.
        stepLabel = (TextView) contentView.findViewById(R.id.setup_step);
        stepLabel.setText(stepText);
        stepCheckImage = (ImageView) contentView.findViewById(R.id.setup_step_check_image);
    }

    public void setProgressBar(ProgressBar progressBar) {
        progressWrap.removeAllViews();

        if (progressBar != null) {
            // A View can have only one parent, so a bar still attached elsewhere is detached
            // first; otherwise addView would throw.
            ViewGroup oldParent = (ViewGroup) progressBar.getParent();
            if (oldParent != null) {
                oldParent.removeView(progressBar);
            }

            progressWrap.addView(progressBar);
        }

        // INVISIBLE keeps the subtitle's space in the layout while a bar is shown; null brings the
        // text back.
        subtitleView.setVisibility(progressBar == null ? VISIBLE : INVISIBLE);

    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Runs on every drawable state change, including setEnabled. It passes the enabled state
        // on to both backgrounds and switches title and subtitle between the enabled and disabled
        // text colors.
        stepBackground.setEnabled(isEnabled());
        background.setEnabled(isEnabled());

        if (isEnabled()) {
            titleView.setTextColor(0xFF9C1C1F);
            subtitleView.setTextColor(0xFF333333);
        } else {
            titleView.setTextColor(0xFF555555);
            subtitleView.setTextColor(0xFF555555);
        }
    }

    public Button getRetryButton() {
        return retryButton;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only a positive cap smaller than the offered width narrows the spec, which keeps its
        // mode. Example: maxWidth 600 with 1080 offered gives 600; with 480 offered, 480 stays.
        if (maxWidth > 0 && maxWidth < parentWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
