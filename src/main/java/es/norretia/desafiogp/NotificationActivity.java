/*
 * Shows a pushed message in a dialog over the not_layout screen and closes once the user dismisses
 * it. The message comes from the "message" extra of the launch intent; when the intent has no
 * extras at all, no dialog is shown.
 */
package es.norretia.desafiogp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class NotificationActivity extends Activity implements View.OnClickListener{
	
	Button ok;
	Button cancel;
	boolean click=true;
	 /**
	  * Set in onCreate before showNotificationDialog reads it; null when the extra is absent.
	  */
	 String message;

    @Override  
    public void onCreate(Bundle savedInstanceState) {  
            super.onCreate(savedInstanceState);  
            setContentView(R.layout.not_layout);
            
            Bundle extras = getIntent().getExtras();
                
             if (extras != null) {
                 message = extras.getString("message");
         	    showNotificationDialog(this);
                 }
    }  
    
    public void onResume(Bundle savedInstanceState) { 
    }

    @Override
	public void onClick(View view) {
		finish();
	}
    
    public void showNotificationDialog(Context myContext) {
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myContext);
		 dialogBuilder.setTitle("Notificación DesafioGP");
		// add a message
		 dialogBuilder.setMessage(message);
		    // add a button
				 dialogBuilder.setNeutralButton("Continuar", new DialogInterface.OnClickListener()
				 {
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    	// Closes the whole activity, not just the dialog.
				    	finish();
				    }
			});
		 dialogBuilder.show();
    }
    
}
