/*
 * Inflates the section_footer layout into itself and exposes its single text view through
 * setFooterText, which replaces the shown text on each call.
 */
package app.calendar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.campusnet.tuda.R;

public class SectionFooterView extends LinearLayout {

	private final TextView footerText;

	public SectionFooterView(Context context) {
		super(context);
		
    	LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	li.inflate(R.layout.section_footer, this, true);
    	
		footerText = (TextView)this.findViewById(R.id.footerText);

		
	}
	
	public void setFooterText(String footertext){
		footerText.setText(footertext);
	}
	
}
