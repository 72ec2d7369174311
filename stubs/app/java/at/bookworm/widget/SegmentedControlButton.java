/*
 * Stand-in for the segcontrol library's at.bookworm.widget.SegmentedControlButton: a plain
 * RadioButton that layouts can declare inside a RadioGroup.
 */
package at.bookworm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class SegmentedControlButton extends RadioButton {

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
