package de.seltatec.android.view.common.slideanimation;

import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ExpandAnimation extends TranslateAnimation implements Animation.AnimationListener {

	   private LinearLayout target;

	   //wenn Animation beendet sitzt der layout_margin auf dem richtigen neuen Wert 
	   int rightMargin ; 

	   protected ExpandAnimation(LinearLayout target, int rightMargin) {
		   // All deltas are zero, so nothing moves while the animation runs. The visible change is
		   // applied only in onAnimationEnd.
		   super(0f, 0f,0f, 0f);// keinerlei translation
		   this.target = target;
		   this.rightMargin = rightMargin;
		   setAnimationListener(this);
	   }

	   @Override
	   public void onAnimationEnd(Animation a) {
		   //Layout Parameter abholen 
		   FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)target.getLayoutParams();
		   //new Margin Right setzen 
		   lp.rightMargin = rightMargin;
		   lp.gravity=Gravity.RIGHT;
		   //animation vom Layout nehmen 
		   target.clearAnimation();
		   //neue LayoutParamter setzen 
		   target.setLayoutParams(lp);
		   target.requestLayout();
	   }

	   @Override public void onAnimationRepeat(Animation animation) {}

	   @Override public void onAnimationStart(Animation animation) {}

	}
