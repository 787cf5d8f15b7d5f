/*
 * Runs a stopwatch on a background thread: each loop adds one second, rolls seconds into minutes
 * at 60, posts the time as mm:ss to the label on its UI thread, then sleeps one second. Seconds
 * are counted before the first display, so the label first shows 00:01. The loop keeps going until
 * setCorrer(false) clears the volatile flag it checks on each pass.
 */
package control;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

public class Parada extends AsyncTask<Void, Void, Void> {

	private Context content;
	private TextView lblTiempo;
	private int min;
	private int seg;
	private volatile boolean correr;
	
	public Parada(Context context, TextView lblTiempo) {
		this.content = context;
		this.lblTiempo = lblTiempo;
		setCorrer(true);
		min = 0;
		seg = 0;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			
			while(correr){
				seg++;
				if(seg==60){min++;seg=0;}
				try {
					
					lblTiempo.post(new Runnable() {
						
						@Override
						public void run() {
							lblTiempo.setText(cero(min)+":"+cero(seg));
						}
					});
					
				} catch (Exception e) {}
				
				try {
					System.gc();
					Thread.sleep(1000);
				} catch (Exception e) {}
			}
			
		} catch (Exception e) {}
        return null;
	}
	
	protected String cero(int num){
		String numTemp = null;
		// Pads single-digit values with a leading zero, so 7 becomes 07 and 12 stays 12.
		if(String.valueOf(num).length()==1){
			numTemp = "0"+String.valueOf(num);
		}else{
			numTemp = String.valueOf(num);
		}
		return numTemp;
	}

	public void setCorrer(boolean correr) {
		this.correr = correr;
	}
}
