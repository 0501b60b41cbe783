/*
 * Shows a confirmation dialog built from the custom_dialog layout, with an optional header, body
 * text, top icon, yes and no buttons, a play-later check box and a hint panel. The constructor
 * fills and reveals only the parts whose arguments are given, and showPlayLaterCheckBox and
 * addSpecialButton add the extra parts afterwards. Each button dismisses the dialog first and then
 * reports to its DialogOption listener; only the yes button passes the check box state. show is
 * overridden so the system UI flags survive the window appearing.
 */
package com.garnera.part;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import app.core.AppConfig;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

	private WordSearchBaseActivity activity = null;
	/**
	 * Kept so that onClick and the hint panel callback can reach the listeners after construction;
	 * any of them may be null.
	 */
	private DialogOption yesOption, noOption, specialOption;
	/**
	 * Set only by showPlayLaterCheckBox; while it is null, the yes button always reports false.
	 */
	CheckBox playLaterBox;

	public ConfirmDialog(WordSearchBaseActivity activity, String headerTxt, CharSequence bodySubTxt, int btnIcon,
			DialogOption yesOption, DialogOption noOption) {
		super(activity);

		this.activity = activity;
		this.yesOption = yesOption;
		this.noOption = noOption;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.custom_dialog);
		this.getWindow().setBackgroundDrawableResource(com.garnera.wordsearchgame.R.color.transparent);
		this.setCancelable(true);

		RelativeLayout rlCustomDialogContainer = (RelativeLayout) this
				.findViewById(com.garnera.wordsearchgame.R.id.rlCustomDialogContainer);

		TextView tvCustomDialogHeaderTxt = (TextView) this
				.findViewById(com.garnera.wordsearchgame.R.id.tvCustomDialogHeaderTxt);
		// The header and body are revealed only for non-null arguments; passing null leaves them
		// as the layout defines them.
		if (headerTxt != null) {
			tvCustomDialogHeaderTxt.setVisibility(View.VISIBLE);
			tvCustomDialogHeaderTxt.setText(headerTxt);
		}

		TextView tvBodySubTxt = (TextView) this.findViewById(com.garnera.wordsearchgame.R.id.tvBodySubTxt);
		if (bodySubTxt != null) {
			tvBodySubTxt.setVisibility(View.VISIBLE);
			tvBodySubTxt.setText(bodySubTxt);
		}

		LinearLayout llBtnYes = (LinearLayout) this.findViewById(com.garnera.wordsearchgame.R.id.llBtnYes);
		LinearLayout llBtnNo = (LinearLayout) this.findViewById(com.garnera.wordsearchgame.R.id.llBtnNo);

		final TextView tvBtnYes = (TextView) this.findViewById(com.garnera.wordsearchgame.R.id.tvBtnYes);
		TextView tvBtnNo = (TextView) this.findViewById(com.garnera.wordsearchgame.R.id.tvBtnNo);
		// A null yesOption leaves the yes button unwired and as the layout defines it, whereas a
		// null noOption hides the no button explicitly.
		if (yesOption != null) {
			llBtnYes.setOnClickListener(this);
			llBtnYes.setVisibility(View.VISIBLE);
			tvBtnYes.setText(yesOption.text);
			llBtnYes.requestFocus();
			// The hint icon is added only when the yes text equals the take_a_hint string,
			// ignoring case.
			if (yesOption.text != null && yesOption.text.equalsIgnoreCase(
					activity.getResources().getString(com.garnera.wordsearchgame.R.string.take_a_hint))) {
				tvBtnYes.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// Size the hint icon to the measured button height
						Drawable bmpHintIcon = activity.getResources()
								.getDrawable(com.garnera.wordsearchgame.R.drawable.ic_btn_hint);
						// The width keeps the icon's aspect ratio at the button height, minus a
						// margin, using integer division. For a 60 px high button, a 40×50 icon
						// and scaleWidth(5) of 5, the bounds run from 0,0 to 43,55 (60*40/50 - 5
						// and 60 - 5).
						bmpHintIcon.setBounds(
								0,
								0,
								(tvBtnYes.getMeasuredHeight() * bmpHintIcon.getIntrinsicWidth())
										/ bmpHintIcon.getIntrinsicHeight() - activity.scaleWidth(5),
								tvBtnYes.getMeasuredHeight() - activity.scaleWidth(5));
						tvBtnYes.setCompoundDrawables(bmpHintIcon, null, null, null);
						// Removing the listener after the first layout pass means the icon is
						// sized once, from the first measured height.
						tvBtnYes.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});

				tvBtnYes.setPadding(activity.scaleWidth(5), 0, 0, 0);
			}
		}

		if (noOption != null) {
			llBtnNo.setOnClickListener(this);
			llBtnNo.setVisibility(View.VISIBLE);
			tvBtnNo.setText(noOption.text);
		} else {
			llBtnNo.setVisibility(View.GONE);
		}

		ImageView ivTopIcon = (ImageView) this.findViewById(com.garnera.wordsearchgame.R.id.ivTopIcon);
		// A value of 0 means no icon, and the view is then left as the layout defines it.
		if (btnIcon != 0) {

			ivTopIcon.setVisibility(View.VISIBLE);
			ivTopIcon.setImageResource(btnIcon);

		}

	}

	public void showPlayLaterCheckBox() {
		try {
			LinearLayout llCheckBox = (LinearLayout) this.findViewById(com.garnera.wordsearchgame.R.id.llCheckBox);

			playLaterBox = (CheckBox) this.findViewById(com.garnera.wordsearchgame.R.id.cbPlayLater);
			llCheckBox.setVisibility(View.VISIBLE);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Stores the option for the panel callback, which dismisses the dialog and reports false, then
	 * appends the view from HintPanel.createView to rlBtnSpecial.
	 */
	public void addSpecialButton(DialogOption option) {
		try {
			specialOption = option;

			RelativeLayout rlBtnSpecial = (RelativeLayout) this.findViewById(com.garnera.wordsearchgame.R.id.rlBtnSpecial);

			HintPanel refillPanel = new HintPanel(activity, new HintPanel.HintActionListener() {

				@Override
				public void onHintAction() {
					ConfirmDialog.this.dismiss();
					if (specialOption != null && specialOption.listener != null) {
						specialOption.listener.onResult(false);
					}
				}
			});

			rlBtnSpecial.addView(refillPanel.createView(true, false));

			rlBtnSpecial.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case com.garnera.wordsearchgame.R.id.llBtnYes:
			// The dialog is dismissed before the listener runs; the check box is read afterwards,
			// and dismissing does not change its state.
			this.dismiss();
			boolean checked = false;
			if (playLaterBox != null && playLaterBox.isChecked()) {
				checked = true;
			}

			if (yesOption != null && yesOption.listener != null) {
				yesOption.listener.onResult(checked);
			}
			break;
		case com.garnera.wordsearchgame.R.id.llBtnNo:
			this.dismiss();
			if (noOption != null && noOption.listener != null) {
				noOption.listener.onResult(false);
			}
			break;
		}
	}

	@Override
	public void show() {
		try {
			// Showing the window as not focusable keeps the dialog from taking focus as it
			// appears, so the decor view keeps AppConfig.uiVisibilityFlags. Focus is restored right
			// after show.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !AppConfig.isTv) {
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				this.getWindow().getDecorView().setSystemUiVisibility(AppConfig.uiVisibilityFlags);
				super.show();
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else {
				super.show();
			}
		} catch (Exception e) {
			// Exceptions raised while showing are logged instead of reaching the caller.
			WordSearchBaseActivity.logException(e);
		}
	}

}
