/*
 * Computes the size a video view should take during measuring, from the video's pixel size, sample
 * aspect ratio, rotation and a chosen aspect-ratio mode. The owning view passes in these values
 * through the setters, calls doMeasure with its measure specs, then reads getMeasuredWidth and
 * getMeasuredHeight. The results stay until the next doMeasure. The view is held weakly, so the
 * helper does not keep it alive.
 */
package pridalin.sis.com.pridalin.player;

import android.view.View;

import java.lang.ref.WeakReference;

public final class MeasureHelper {
	private WeakReference<View> viewRef;
	private int videoWidth;
	private int videoHeight;
	private int videoSarNum;
	private int videoSarDen;
	private int videoRotation;
	private int measuredWidth;
	private int measuredHeight;
	/**
	 * Mode number chosen by the caller. doMeasure handles 3, 1 and the group 0, 4, 5 separately,
	 * and treats any other value as fitting without growing past the video's own size.
	 */
	private int aspectRatio = 0;

	public MeasureHelper(View view) {
		viewRef = new WeakReference<View>(view);
	}
	
	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}
	
	public View getView() {
		if (viewRef == null) {
			return null;
		}
		return viewRef.get();
	}

	public void setAspectRatio(int aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public void setVideoSize(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
		this.videoSarNum = videoSarNum;
		this.videoSarDen = videoSarDen;
	}

	public void setVideoRotation(int videoRotation) {
		this.videoRotation = videoRotation;
	}

	public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For quarter-turn rotations the specs are swapped, so the unturned video is measured
		// against the space it will fill once turned. The video width and height are left as they
		// are.
		if (videoRotation == 90 || videoRotation == 270) {
			int tempSpec = widthMeasureSpec;
			widthMeasureSpec = heightMeasureSpec;
			heightMeasureSpec = tempSpec;
		}

		int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
		int height = View.getDefaultSize(videoHeight, heightMeasureSpec);

		// Mode 3 takes the measure specs unchanged
		if(aspectRatio == 3){
            measuredWidth = widthMeasureSpec;
            measuredHeight = heightMeasureSpec;
            return;
        }

		if (videoWidth > 0 && videoHeight > 0) {
			int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
			int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

			if (widthSpecMode == View.MeasureSpec.AT_MOST
					&& heightSpecMode == View.MeasureSpec.AT_MOST) {
				float specAspectRatio = (float) widthSpecSize
						/ (float) heightSpecSize;
				float displayAspectRatio;
				if (aspectRatio == 4 && (videoRotation == 90 || videoRotation == 270)) {
					displayAspectRatio = 9f / 16f;
				} else if (aspectRatio == 5 && (videoRotation == 90 || videoRotation == 270)) {
					displayAspectRatio = 3f / 4f;
				} else {
					// Example: 720x576 with sample ratio 16:15 gives 1.25 * 16 / 15 = 1.333.
					displayAspectRatio = (float) videoWidth / (float) videoHeight;

					if (videoSarNum > 0 && videoSarDen > 0)
						displayAspectRatio = displayAspectRatio * videoSarNum
								/ videoSarDen;
				}
				boolean shouldBeWider = displayAspectRatio > specAspectRatio;

                // Example with an at-most space of 1080x1920 and a 1920x1080 video: display ratio
                // 1.778 beats the spec ratio 0.5625. Mode 1 takes height 1920 and width 3413,
                // overflowing the width, while modes 0, 4 and 5 take width 1080 and height 607.
                if (aspectRatio == 1 ) {
                    if (shouldBeWider) {
						height = heightSpecSize;
						width = (int) (height * displayAspectRatio);
					} else {
						width = widthSpecSize;
						height = (int) (width / displayAspectRatio);
					}
				} else if (aspectRatio == 0 || aspectRatio == 4 || aspectRatio == 5) {
					if (shouldBeWider) {
						width = widthSpecSize;
						height = (int) (width / displayAspectRatio);
					} else {
						height = heightSpecSize;
						width = (int) (height * displayAspectRatio);
					}
				} else {
					// Other modes fit the same way but stop at the video's own width or height.
					if (shouldBeWider) {
						width = Math.min(videoWidth, widthSpecSize);
						height = (int) (width / displayAspectRatio);
					} else {
						height = Math.min(videoHeight, heightSpecSize);
						width = (int) (height * displayAspectRatio);
					}
				}
			} else if (widthSpecMode == View.MeasureSpec.EXACTLY
					&& heightSpecMode == View.MeasureSpec.EXACTLY) {
				// Cross-multiplying compares the two ratios in integers and shrinks one side. A
				// 1000x1000 space with a 1920x1080 video keeps width 1000 and sets height to 1080
				// * 1000 / 1920 = 562.
				if (videoWidth * heightSpecSize < videoHeight * widthSpecSize) {
					width = videoWidth * heightSpecSize / videoHeight;
				} else if (videoWidth * heightSpecSize > videoHeight
						* widthSpecSize) {
					height = videoHeight * widthSpecSize / videoWidth;
				}
			} else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
				int newHeight = videoHeight * widthSpecSize / videoWidth;

				// The computed height is used only if the height spec is not an upper bound, or if
				// the height fits under it. Otherwise the default sizes stay.
				if (heightSpecMode != View.MeasureSpec.AT_MOST
						|| newHeight <= heightSpecSize) {
					width = widthSpecSize;
					height = newHeight;
				}
			} else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
				width = videoWidth * heightSpecSize / videoHeight;
				height = heightSpecSize;
			} else {
				int widthFactor = videoWidth;
				int heightFactor = videoHeight;

				// When neither side is exact, the video is scaled down first to the height bound,
				// then to the width bound, keeping its ratio. With no bounds the video's own size
				// is used.
				if (heightSpecMode == View.MeasureSpec.AT_MOST
						&& heightFactor > heightSpecSize) {
					widthFactor = widthFactor * heightSpecSize
							/ heightFactor;
					heightFactor = heightSpecSize;
				}

				if (widthSpecMode == View.MeasureSpec.AT_MOST
						&& widthFactor > widthSpecSize) {
					heightFactor = videoHeight * widthSpecSize
							/ videoWidth;
					widthFactor = widthSpecSize;
				}

				width = widthFactor;
				height = heightFactor;
			}
		}

		measuredWidth = width;
		measuredHeight = height;
	}
}
