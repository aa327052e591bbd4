/*
 * Button whose background switches between two drawables named in layout attributes, with its text
 * cleared; callers flip it with setPressed and setUnpressed. Both attributes are required, and a
 * missing one throws during construction.
 */
package valreria.vkmusic.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import valreria.vkmusic.R;

public class ToolButton extends Button {

    private int mainDrawable;
    private int pressedDrawable; 
    
    public ToolButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context, attrs);
    }
    /**
     * This constructor skips attribute reading, so both ids stay 0, which setBackgroundResource
     * treats as no background.
     */
    public ToolButton(Context context) {
      super(context);   
    }
    public ToolButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    public int getMainDrawableResourceId()
    {
        return mainDrawable;  
    }
    
    public int getPressedDrawableResourceId()
    {
        return pressedDrawable;
    }
    
    
    private void init(Context context, AttributeSet attrs)
    {
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.ToolButton, 0, 0);
        
        
        // A missing drawable throws.
        mainDrawable = t.getResourceId(R.styleable.ToolButton_maindrawable, 0);
        if (mainDrawable == 0)
        {
            throw new IllegalArgumentException("The layout attribute is required and must refer to a valid child.");
        }
        
        
        pressedDrawable =  t.getResourceId(R.styleable.ToolButton_presseddrawable, 0);
        // The array is recycled before the second check, so a missing pressed drawable still
        // releases it.
        t.recycle();
        if (pressedDrawable == 0)
        {
            throw new IllegalArgumentException("The layout attribute is required and must refer to a valid child.");
        }

        setBackgroundResource(mainDrawable);
        setText("");
        
       
    }
 
    
    /**
     * A no-argument overload, separate from the framework's setPressed(boolean) press state.
     */
    public void setPressed()
    {
        setBackgroundResource(pressedDrawable);
    }
    
    public void setUnpressed()
    {
        setBackgroundResource(mainDrawable);
    }
    
    
 
}
