package com.uzmap.pkg.debug;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uzmap.pkg.drawable.ViewStyler;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.external.ResourceUtil;
import com.uzmap.pkg.uzcore.external.SystemInfo;
import com.uzmap.pkg.uzcore.external.ToastUtil;
import com.uzmap.pkg.uzcore.external.ViewUtil;

import java.net.URI;

public class DebugDialog extends Dialog {

	static final int styleId = ResourceUtil.getStyleId();

	private ConfigView contentView;
	private LoadingView loadingView;
	Context context;
	private ConnectListener connectListener;
	/**
	 * Fill colour for the title bar and for the unpressed state of every button built by
	 * createButtonBackground.
	 */
	private int backgroundColor = 0xFFF1F1F1;
	private int pressedColor = 0xFFE6E6E6;

	/**
	 * Sets up a transparent, title-less window pinned to the top at full width, with no dim behind
	 * it. Touching outside does not cancel it, so it closes only through the slide-out path.
	 */
	public DebugDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		Window window = this.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
		// setDimAmount is only called on API level 14 and above; clearing FLAG_DIM_BEHIND on the
		// next line turns dimming off on every level.
		if (SystemInfo.sdkVersion >= 14) {
			window.setDimAmount(0);
		}
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.setCanceledOnTouchOutside(false);
	}

	private void fillConfigFromStorage() {
		DebugStorage storage = DebugStorage
				.getInstance(this.getContext());
		String url = storage.getUrl();
		if (!DebugUtil.isEmpty(url)) {
			URI uri = URI.create(url);
			contentView.setIp(uri.getHost());
			contentView.setPort("" + uri.getPort());
		}
	}

	/**
	 * Requires the dialog to have been built with an Activity context; any other Context fails the
	 * cast.
	 */
	private void openScanner() {
		QrScanner.start((Activity) context, this);
	}

	/**
	 * Builds a new panel but does not display it; onCreate and show() use it later. The hardware
	 * layer keeps the slide animations smooth.
	 */
	public void showConfigView() {
		contentView = new ConfigView(this.getContext());
		ViewUtil.setLayerType(contentView, View.LAYER_TYPE_HARDWARE);
	}

	public void setConnectListener(ConnectListener connectListener) {
		this.connectListener = connectListener;
	}

	/**
	 * Reuses one lazily created overlay. Making it clickable lets it absorb touches, so the panel
	 * underneath cannot be used while loading.
	 */
	public void showLoading(String message) {
		if (loadingView == null) {
			loadingView = new LoadingView(this.getContext(), null);
		}
		loadingView.setLoadingClickable(true);
		loadingView.setMessage(message);
		loadingView.attach();
	}

	/**
	 * Writes the values into the fields before connecting, so they stay visible; contentView must
	 * already exist.
	 */
	public void saveAndConnect(String ip, String port) {
		contentView.setIp(ip);
		contentView.setPort(port);
		connectTo(ip, port);
	}

	public void connectTo(String ip, String port) {
		if (!DebugUtil.isValidIp(ip)) {
			ToastUtil.show("请输入正确的IP地址");
			return;
		}

		if (!DebugUtil.isValidPort(port)) {
			ToastUtil.show("请输入正确的端口号");
			return;
		}

		String address = "ws://" + ip + ":" + port;
		if (connectListener != null) {
			connectListener.onAddressSelected(address);
		}
	}

	public void hideLoading() {
		if (loadingView != null) {
			loadingView.detach();
		}
	}

	/**
	 * The dialog is not dismissed here; the dismissal happens when the slide-out animation ends.
	 */
	public void dismissConfig() {
		if (contentView != null) {
			contentView.slideOut();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The panel spans the full width but only as tall as its contents, which fits the top
		// gravity set in the constructor.
		this.setContentView(contentView,
				ViewUtil.groupParams(ViewUtil.MATCH_PARENT,
						ViewUtil.WRAP_CONTENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes Back on key down so that the key-up handler below decides what Back does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While a slide is running, Back is ignored, so repeated presses cannot start
			// overlapping animations.
			if (contentView != null && contentView.isAnimating()) {
				return true;
			}
			dismissConfig();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void show() {
		super.show();
		if (contentView != null) {
			fillConfigFromStorage();
			contentView.slideIn();
		}
	}

	/**
	 * Full-screen overlay with a centred 80dp translucent box holding a spinner above a
	 * single-line message.
	 */
	class LoadingView extends RelativeLayout {

		private LinearLayout container;

		private ProgressBar progressBar;

		private TextView messageView;

		public LoadingView(Context context, Object param) {
			super(context);
			container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			int size = UZCoreUtil.dipToPix(80);
			RelativeLayout.LayoutParams lp = ViewUtil.relativeParams(size, size);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			container.setLayoutParams(lp);
			addView(container);
			GradientDrawable drawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xB4000000, 0xB4000000 });
			// The corner radius is given in raw pixels, unlike the dp-converted sizes around it.
			drawable.setCornerRadius(10);
			ViewStyler.setBackground(container, drawable);
			int p = UZCoreUtil.dipToPix(5);
			container.setPadding(p, p, p, p);
			progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			p = UZCoreUtil.dipToPix(25);
			LinearLayout.LayoutParams llp = ViewUtil.linearParams(p, p);
			llp.gravity = Gravity.CENTER;
			llp.bottomMargin = UZCoreUtil.dipToPix(5);
			progressBar.setLayoutParams(llp);
			progressBar.setMinimumHeight(10);
			container.addView(progressBar);
			messageView = new TextView(context);
			llp = ViewUtil.linearParams(ViewUtil.MATCH_PARENT, ViewUtil.WRAP_CONTENT);
			llp.topMargin = UZCoreUtil.dipToPix(5);
			messageView.setLayoutParams(llp);
			messageView.setTextColor(Color.WHITE);
			messageView.setTextSize(14);
			messageView.setGravity(Gravity.CENTER);
			messageView.setSingleLine(true);
			messageView.setEllipsize(android.text.TextUtils.TruncateAt.END);
			container.addView(messageView);
		}

		/**
		 * If the overlay is already in the window, it is only raised. Otherwise it is added as
		 * extra full-size content after the panel, so it draws on top.
		 */
		public void attach() {
			if (getParent() != null) {
				bringToFront();
			} else {
				setVisibility(View.VISIBLE);
				DebugDialog.this.addContentView(this, ViewUtil.groupParams(
						ViewUtil.MATCH_PARENT, ViewUtil.MATCH_PARENT));
			}
		}

		/**
		 * An empty or null message hides the text row and leaves only the spinner.
		 */
		public void setMessage(String msg) {
			if (!DebugUtil.isEmpty(msg)) {
				messageView.setText(msg);
				if (!messageView.isShown()) {
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				messageView.setVisibility(View.GONE);
			}
		}

		public void setLoadingClickable(boolean clickable) {
			if (clickable) {
				this.setClickable(true);
			} else {
				this.setClickable(false);
			}
		}

		/**
		 * Removes the overlay only when it is both attached and visible; an overlay that is
		 * attached but not shown stays in place.
		 */
		public void detach() {
			if (getParent() != null && isShown()) {
				setVisibility(View.INVISIBLE);
				ViewGroup parent = (ViewGroup) getParent();
				if (parent != null) {
					parent.removeView(this);
				}
			}
		}

	}

	public interface ConnectListener {
		public void onAddressSelected(String address);
	}

	/**
	 * White panel anchored to the top. It holds a title, a red hint, an IP field, a numeric port
	 * field, a cancel/connect row and a full-width scan button.
	 */
	private class ConfigView extends RelativeLayout {

		public TextView descriptionView;

		public TextView titleView;

		public EditText ipEdit;

		public EditText portEdit;

		/**
		 * Set at the start of each slide and cleared in onAnimationEnd; onKeyUp reads it to ignore
		 * Back during animations.
		 */
		public boolean animating;

		private void buildLayout(Context context) {
			LinearLayout contentContainer = new LinearLayout(context);
			contentContainer.setOrientation(LinearLayout.VERTICAL);
			contentContainer.setBackgroundColor(Color.WHITE);
			RelativeLayout.LayoutParams lp = ViewUtil.relativeParams(ViewUtil.MATCH_PARENT, ViewUtil.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			contentContainer.setLayoutParams(lp);
			addView(contentContainer);

			titleView = new TextView(context);
			titleView.setTextSize(18);
			int p = UZCoreUtil.dipToPix(5);
			titleView.setPadding(p, p, p, p);
			titleView.setText("WiFi真机同步配置");
			titleView.setTextColor(Color.BLACK);
			titleView.setBackgroundColor(backgroundColor);
			titleView.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams llp = ViewUtil.linearParams(ViewUtil.MATCH_PARENT,
					ViewUtil.WRAP_CONTENT);
			titleView.setLayoutParams(llp);
			contentContainer.addView(titleView);

			descriptionView = new TextView(context);
			descriptionView.setTextSize(15);
			String content = "请在此配置从Studio中获取的IP地址和端口\n配置成功后，可在Studio中通过WiFi进行真机同步和真机实时预览";
			descriptionView.setText(content);
			p = UZCoreUtil.dipToPix(10);
			descriptionView.setPadding(p, p, p, p);
			descriptionView.setTextColor(Color.RED);
			contentContainer.addView(descriptionView);

			ipEdit = new EditText(context);
			ipEdit.setTextSize(18);
			ipEdit.setHint("请输入开发工具中展示的IP地址");
			p = UZCoreUtil.dipToPix(3);
			ipEdit.setPadding(p, p, p, p);
			ipEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			ipEdit.setTextColor(Color.BLUE);
			llp = ViewUtil.linearParams(ViewUtil.MATCH_PARENT,
					ViewUtil.WRAP_CONTENT);
			llp.leftMargin = llp.rightMargin = UZCoreUtil.dipToPix(10);
			ipEdit.setLayoutParams(llp);
			contentContainer.addView(ipEdit);

			portEdit = new EditText(context);
			portEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			portEdit.setTextSize(18);
			portEdit.setHint("请输入开发工具中展示的端口");
			p = UZCoreUtil.dipToPix(3);
			portEdit.setPadding(p, p, p, p);
			portEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			portEdit.setTextColor(Color.BLUE);
			llp = ViewUtil.linearParams(ViewUtil.MATCH_PARENT,
					ViewUtil.WRAP_CONTENT);
			llp.leftMargin = llp.rightMargin = UZCoreUtil.dipToPix(10);
			portEdit.setLayoutParams(llp);
			contentContainer.addView(portEdit);

			LinearLayout buttonContainer = new LinearLayout(context);
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
			llp = ViewUtil.linearParams(ViewUtil.MATCH_PARENT, ViewUtil.WRAP_CONTENT);
			// This margin is 10 raw pixels, while the other spacings are converted from dp.
			llp.bottomMargin = 10;
			buttonContainer.setLayoutParams(llp);
			contentContainer.addView(buttonContainer);

			TextView cancelView = new TextView(context);
			cancelView.setTextSize(18);
			cancelView.setText("取消");
			p = UZCoreUtil.dipToPix(10);
			cancelView.setPadding(p, p, p, p);
			cancelView.setGravity(Gravity.CENTER);
			cancelView.setTextColor(Color.BLUE);
			int pp = UZCoreUtil.dipToPix(5);
			// A zero width with weight 1 on both cancel and connect makes them split the row
			// equally.
			llp = ViewUtil.linearParams(0,
					ViewUtil.WRAP_CONTENT);
			llp.weight = 1;
			llp.setMargins(pp, pp, pp, pp);
			cancelView.setLayoutParams(llp);
			cancelView.setBackgroundDrawable(createButtonBackground());
			buttonContainer.addView(cancelView);

			cancelView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Cancel uses the same slide-out as Back, which dismisses the dialog when the
					// animation ends.
					ConfigView.this.slideOut();
				}
			});

			TextView connectView = new TextView(context);
			connectView.setTextSize(18);
			connectView.setText("连接");
			p = UZCoreUtil.dipToPix(10);
			connectView.setPadding(p, p, p, p);
			connectView.setGravity(Gravity.CENTER);
			connectView.setTextColor(Color.BLUE);
			llp = ViewUtil.linearParams(0,
					ViewUtil.WRAP_CONTENT);
			llp.weight = 1;
			pp = UZCoreUtil.dipToPix(5);
			llp.setMargins(pp, pp, pp, pp);
			connectView.setLayoutParams(llp);
			connectView.setBackgroundDrawable(createButtonBackground());
			buttonContainer.addView(connectView);

			connectView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The raw field text is passed on without trimming, so all checks happen in
					// connectTo.
					String ip = ConfigView.this.ipEdit.getText().toString();
					String port = ConfigView.this.portEdit.getText().toString();
					connectTo(ip, port);
				}
			});

			TextView scannerView = new TextView(context);
			scannerView.setTextSize(18);
			scannerView.setText("扫一扫");
			p = UZCoreUtil.dipToPix(10);
			scannerView.setPadding(p, p, p, p);
			scannerView.setGravity(Gravity.CENTER);
			scannerView.setTextColor(Color.BLUE);
			llp = ViewUtil.linearParams(ViewUtil.MATCH_PARENT,
					ViewUtil.WRAP_CONTENT);
			pp = UZCoreUtil.dipToPix(5);
			llp.setMargins(pp, 0, pp, pp);
			scannerView.setLayoutParams(llp);
			scannerView.setBackgroundDrawable(createButtonBackground());
			contentContainer.addView(scannerView);
			scannerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openScanner();
				}
			});
		}

		/**
		 * Builds a fresh state list for each button. Pressed is added first because a
		 * StateListDrawable uses the first matching entry, and the empty state set matches
		 * everything. Four identical gradient colours give a flat fill.
		 */
		private StateListDrawable createButtonBackground() {
			int[] color = new int[] { backgroundColor, backgroundColor,
					backgroundColor, backgroundColor };
			int[] pressedColor = new int[] { DebugDialog.this.pressedColor,
					DebugDialog.this.pressedColor, DebugDialog.this.pressedColor,
					DebugDialog.this.pressedColor };

			GradientDrawable backgroundDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, color);

			GradientDrawable pressedDrawable = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, pressedColor);

			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
			bg.addState(new int[] {}, backgroundDrawable);
			return bg;
		}

		public ConfigView(Context context) {
			super(context);
			buildLayout(context);
		}

		public void setIp(String ip) {
			ipEdit.setText(ip);
		}

		public boolean isAnimating() {
			return animating;
		}

		/**
		 * Moves the panel from one full parent height above its place (-1) down to its place (0)
		 * over 250 ms.
		 */
		public void slideIn() {
			animating = true;
			Animation a = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1,
					Animation.RELATIVE_TO_PARENT, 0);
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
				}
			});
			a.setDuration(250);
			this.startAnimation(a);
		}

		public void setPort(String port) {
			portEdit.setText(port);
		}

		/**
		 * Moves the panel from its place up by one full parent height over 150 ms, slowing as it
		 * ends. When it ends, it removes the loading overlay, hides the keyboard and dismisses the
		 * dialog; animating is cleared last.
		 */
		public void slideOut() {
			animating = true;
			Animation a = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
					Animation.RELATIVE_TO_PARENT, -1);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					hideLoading();
					UZCoreUtil.hideSoftKeyboard(ConfigView.this.getContext(),
							contentView);
					DebugDialog.this.dismiss();
					animating = false;
				}
			});
			a.setDuration(150);
			a.setInterpolator(new DecelerateInterpolator());
			this.startAnimation(a);
		}
	}
}
