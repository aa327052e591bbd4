/*
 * Turns a cover bitmap into a glossed, edge-faded copy with a fading mirror of its bottom third
 * appended below, using DST_IN passes that only scale the alpha already drawn.
 */
package valreria.vkmusic.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public class ImageEffect
{
public ImageEffect()
{
	
}


/**
 * Returns the input unchanged and unrecycled if the working copy can't be allocated; otherwise
 * returns a new bitmap one third taller, recycling the input when recycle is true.
 */
public static Bitmap getMirrored(Bitmap bim, boolean recycle)
{
	int width = bim.getWidth();
	int height = bim.getHeight();
	Bitmap dest = null;
    try
    {
    	dest = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
    }
    catch(OutOfMemoryError e)
    {
    	dest = null;
    }
    
    if(dest!=null)
    {
	    Canvas c = new Canvas(dest);
		  
	    c.drawBitmap(bim, 0, 0, null);
	    if(recycle) bim.recycle();
	    Paint paint = new Paint();
	    int[] colors = {0xffffffff,0xffffffff,0xb0c0c0c0, 0xb0c0c0c0};
	    // k is the radius of a circle centred at (width - k, 0) that passes through both the
	    // top-right corner and the bottom centre: 100x100 gives k = 125 and centre (-25, 0), and
	    // the gradient edge at about 0.96k sits just inside that circle.
	    float k = (width*width/4f + height*height)/width;
	    int radius = (int) (1.92*k);
	    float[] positions = {0f,0.499f,0.511f, 1f};
	    RadialGradient shader = new RadialGradient(width - k, 0f, radius, colors, positions, RadialGradient.TileMode.CLAMP);
	    paint.setShader(shader);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    c.drawRect(0,0,width,height,paint);
	    // Alpha ramps over the outer 3% on each side; the two passes below fade the top and bottom
	    // edges, then the left and right edges.
	    int[] colors2 = {0x00ffffff,0xffffffff,0xff000000, 0x00000000};
	    float[] positions2 = {0f,0.03f,0.97f, 1f};
	    
	    LinearGradient vshader = new LinearGradient(0, 0, 0, height, colors2, positions2, Shader.TileMode.CLAMP);
	    paint.setShader(vshader);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    c.drawRect(0,0,width,height,paint);
	    LinearGradient hshader = new LinearGradient(0, 0, width, 0, colors2, positions2, Shader.TileMode.CLAMP);
	    paint.setShader(hshader);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    c.drawRect(0,0,width,height,paint);
	    
	    
	    Bitmap res = Bitmap.createBitmap(width, height +height/3,  Bitmap.Config.ARGB_8888);
	    Canvas for_refl = new Canvas(res);
	    
	    for_refl.drawBitmap(dest, 0, 0, null);
	    Matrix matrix = new Matrix();
	    matrix.preScale(1, -1);
	    // Flips the bottom third: for height 300, rows 200 to 299 are drawn reversed at rows 300
	    // to 399.
	    Bitmap reflectionImage = Bitmap.createBitmap(dest, 0, height*2/3, width, height/3, matrix,false);
	    for_refl.drawBitmap(reflectionImage, 0, height, null);
	    reflectionImage.recycle();
	    
	    Paint paint2 = new Paint();
	    LinearGradient reflectionShader = new LinearGradient(0, height, 0, height + height/3, 0xc0ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
	    paint2.setShader(reflectionShader);
	    paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    for_refl.drawRect(0,height,width,res.getHeight()+height,paint2);
	    dest.recycle();
	    bim = res;
    }
    
	return bim;
}
}
