/*
 * Custom view that draws three bitmaps stacked at its center: a compass card rotated by the
 * negative of one angle, and an arrow plus a site marker both rotated by a second angle. Nothing
 * is drawn until updateDirection stores the angles and the marker's drawable id and invalidates
 * the view. Each onDraw then reloads all three bitmaps from resources and rotates fresh copies.
 */
package com.garlelor.praytimes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class MyCompassView extends View {
	private int sarDrawable=R.drawable.compasskaba;
	/**
	 * Degrees from updateDirection; the card is rotated by its negative.
	 */
	private float direction=0;
	/**
	 * Degrees from updateDirection applied to both the arrow and the marker.
	 */
	private float tdirection=0;
	private Paint paint= new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * These three are reassigned on every draw, so no rotation carries over between frames.
	 */
	private Bitmap tarrow=null;
	private Bitmap carrow=null;
	private Bitmap sarrow=null;
	private boolean firstDraw;
	
	
	public MyCompassView(Context context) {
		super(context);
		init();
	}
	
	public MyCompassView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}

	public MyCompassView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}
	
	private void init()
	{
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.WHITE);
		paint.setTextSize(30);
		firstDraw=true;

	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    // Uses the spec sizes whatever the mode, so the view takes all the space its parent
	    // offers.
	    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
	            MeasureSpec.getSize(heightMeasureSpec));

	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		int x = getMeasuredWidth() / 2;
		int y = getMeasuredHeight() / 2;
		
		// nothing to draw until a direction has been set
		if(firstDraw)
			return;
		
		tarrow=((BitmapDrawable)getResources().getDrawable(R.drawable.arror)).getBitmap();
		sarrow=((BitmapDrawable)getResources().getDrawable(sarDrawable)).getBitmap();
		carrow=((BitmapDrawable)getResources().getDrawable(R.drawable.carrow)).getBitmap();
		
		Matrix matrix = new Matrix();
		
		// Rotation is about the bitmap's center, and createBitmap returns the rotated bounding
		// box; a 100x100 bitmap turned 45 degrees becomes about 142x142, so subtracting half the
		// new size keeps it centered.
		matrix.setRotate(-direction, carrow.getWidth() / 2, carrow.getHeight() / 2);
		carrow=Bitmap.createBitmap(carrow,0,0, carrow.getWidth(), carrow.getHeight(),matrix,true);
		canvas.drawBitmap(carrow,x-carrow.getWidth()/2,y-carrow.getHeight()/2,paint);

		Matrix matrix2=new Matrix();
		matrix2.setRotate(tdirection, tarrow.getWidth() / 2, tarrow.getHeight() / 2);
		tarrow=Bitmap.createBitmap(tarrow,0,0, tarrow.getWidth(), tarrow.getHeight(),matrix2,true);
		canvas.drawBitmap(tarrow,x-tarrow.getWidth()/2,y-tarrow.getHeight()/2,paint);
		
		
		// setRotate replaces the arrow's rotation rather than adding to it, so the marker turns by
		// tdirection about its own center.
		matrix2.setRotate(tdirection, sarrow.getWidth() / 2, sarrow.getHeight() / 2);
		sarrow=Bitmap.createBitmap(sarrow,0,0, sarrow.getWidth(), sarrow.getHeight(),matrix2,true);
		canvas.drawBitmap(sarrow,x-sarrow.getWidth()/2,y-sarrow.getHeight()/2,paint);
		
	}
	
	/**
	 * tdir turns the card, qdir turns the arrow and marker, and siteDrawable is the marker's drawable
	 * resource id.
	 */
	public void updateDirection(float tdir,float qdir,int siteDrawable)
	{
		firstDraw=false;
		 
		direction=tdir;
		tdirection=qdir;
		sarDrawable=siteDrawable;
		
		invalidate();

	}
}
