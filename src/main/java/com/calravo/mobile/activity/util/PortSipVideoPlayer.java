/*
 * Draws raw RGB565 video frames onto a SurfaceHolder's surface. The frame bitmap and the source
 * and destination sizes are static, so every instance shares them. The surface callbacks keep the
 * destination size up to date. DrawPixel checks the frame size first: a frame whose size differs
 * from the bitmap only resizes the bitmap and is not drawn. Frames of the same size are copied in
 * and drawn scaled to fit. surfaceDestroyed clears the bitmap and the holder under the instance
 * lock, so drawing stops until a new surface arrives.
 */
package com.calravo.mobile.activity.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Process;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class PortSipVideoPlayer implements SurfaceHolder.Callback{
	private SurfaceHolder surfaceHolder;
	private static Bitmap mBitmap = null;
	private static int mWidth = 176;
	private static int mHeight = 144;
	private static int mDestWidth = 176;
	private static int mDestHeight = 144;
	
	Matrix scalMatrix =	new Matrix();
	private void changeScalMatrix(int dstW, int dstH) {
		mDestHeight = dstH;
		mDestWidth = dstW;
		
		// The larger ratio fills the surface: a 176x144 frame on a 352x360 surface gives max(2,
		// 2.5) = 2.5.
		float scale = Math.max((float)mDestWidth/(float)mWidth, (float)mDestHeight/(float)mHeight);
		scalMatrix.reset();
		scalMatrix.postScale(scale, scale);
	}
	
	public PortSipVideoPlayer(SurfaceHolder holder) {
		if (holder != null) {
			this.surfaceHolder = holder;
			this.surfaceHolder.addCallback(this);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		changeScalMatrix(width, height);
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		holder.addCallback(this);
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			Rect rect = holder.getSurfaceFrame();
			if (rect != null) {
				changeScalMatrix(rect.right - rect.left,  rect.bottom - rect.top);
			}
			holder.unlockCanvasAndPost(canvas);
		}
		surfaceHolder = holder;
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (this) {
			mBitmap = null;
			surfaceHolder = null;
		}
	}
	
	private static void CreateBitmap(int width, int height) {
		if(width > 0 && height > 0) {
			if (mBitmap == null) {
				try {
					// The thread that creates the first bitmap gets display priority; a failure to
					// set it is ignored.
					Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
				}
				catch (Exception e) {	
				}
			}
			
			if(mBitmap != null) {
				// A bitmap of the wrong size is recycled so that a new one can be made at the
				// incoming size.
				if ((mHeight != height) || (mWidth != width)) {			
					mBitmap.recycle();
					mBitmap = null;
				}
			}
			if(mBitmap == null) {
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				mHeight = height;
				mWidth = width;
			}
		}
	}

	public static void onPrepare(int width, int height) {
		CreateBitmap(width, height);	
	}
	
	/**
	 * Draw a raw bitmap
	 * 
	 * @param mPixel
	 *            a bitmap pixels. Bitmap color is RGB565
	 */
	public void DrawPixel(ByteBuffer mPixel, int width, int height) {
		changeScalMatrix(mDestWidth, mDestHeight);
		// A frame of a new size, or one that arrives after the surface is destroyed, only rebuilds
		// the bitmap and is dropped.
		if((mHeight != height) || (mWidth != width) || (mBitmap == null)) {
			CreateBitmap(width, height);	
			changeScalMatrix(mDestWidth, mDestHeight);
		}else{
			synchronized (this){
				if (mBitmap == null)
					return;
				// The buffer must hold width*height*2 bytes, which is 50688 bytes for 176x144, or
				// the copy throws.
				mBitmap.copyPixelsFromBuffer(mPixel);
				
				// The smaller ratio keeps the whole frame visible: 176x144 on 352x360 gives 2, so
				// it draws 352x288 from the top-left corner.
				float scale = Math.min((float)mDestWidth/(float)mWidth, (float)mDestHeight/(float)mHeight);
				
				Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				Rect dst = new Rect(0, 0, (int) (mBitmap.getWidth()*scale), (int) (mBitmap.getHeight()*scale));
				
				if(surfaceHolder != null){
					Canvas canvas = surfaceHolder.lockCanvas();
					if(canvas != null){
						canvas.drawBitmap(mBitmap, src, dst, null);
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}
}
