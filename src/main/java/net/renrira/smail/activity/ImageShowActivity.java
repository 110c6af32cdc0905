/*
 * Shows one image file, whose path arrives in the "imgpath" extra, in a zoomable PhotoView. A
 * first decode reads only the file's size. The image is then decoded a second time, scaled down by
 * a power of two toward the screen size.
 */
package net.renrira.smail.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import net.renrira.smail.R;

import uk.co.senab.photoview.PhotoView;

public class ImageShowActivity extends K9Activity{

	private PhotoView imgPv;
	private Bitmap bitmap =null;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_imageshow_layout);
		imgPv = (PhotoView) findViewById(R.id.imageshow);
		Intent intent=getIntent();
		Bundle bundless=intent.getExtras();
		String img_path=bundless.getString("imgpath");
		bitmap=null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
		// allocated.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(img_path, o);
		int reqW = getResources().getDisplayMetrics().widthPixels;
		int reqH = getResources().getDisplayMetrics().heightPixels;
		int sample = 1;
		// Doubles the sample while the halved image still covers the screen both ways. A 4000x4000
		// image on a 1080x1920 screen gives 2, since 2000 covers both but 1000 is under 1080.
		while (o.outWidth / (sample * 2) >= reqW && o.outHeight / (sample * 2) >= reqH) {
			sample *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inSampleSize = sample;
		o.inDither=false;                                         
		o.inPurgeable=true;
		// Decodes scaled down by a power of two towards the screen size. A file that cannot be
		// decoded leaves the view empty.
		bitmap = BitmapFactory.decodeFile(img_path, o);
		imgPv.setImageBitmap(bitmap);
		setTitle("图片查看");
	}


}
