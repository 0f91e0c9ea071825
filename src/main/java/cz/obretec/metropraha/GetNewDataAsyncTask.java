/*
 * Runs a data refresh off the UI thread while a spinner that cannot be cancelled covers the
 * activity, then reports the outcome in a dialog with an OK button. The background step calls
 * Internet.isNewServerData, which records the new version, message and file name in AppModel. When
 * newer data exists, the task downloads, unpacks and loads it into the database in that order,
 * then saves settings on success or loads them on failure. The message field carries the dialog
 * text from doInBackground to onPostExecute.
 */
package cz.obretec.metropraha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

public class GetNewDataAsyncTask extends AsyncTask<Void, Integer, Void> {
	ProgressDialog dialog;
	String message = "";
	Activity mActivity;
	
	public GetNewDataAsyncTask(Activity activity)
    {
        mActivity = activity;
        dialog = new ProgressDialog(mActivity);
    }

    @Override
    protected void onPreExecute() {
    	dialog.setMessage(mActivity.getString(R.string.actualisation_process));
    	dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        dialog.dismiss();
        
        if(message != "") {
	        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
	        alertBuilder.setMessage(message)
	           .setCancelable(false)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	               }
	           });
	       AlertDialog msgAlert = alertBuilder.create();
	       msgAlert.show();
        }
    }
	
	@Override
	protected Void doInBackground(Void... params) {
		try {

			message = mActivity.getString(R.string.no_new_data);
			// Cleared first so that text left over from an earlier check is not reported.
			AppModel.message = null;
        	// Sends the current data version, app version 1 and the language code "cs".
        	if(Internet.isNewServerData(AppModel.dataVersion,1,"cs"))
			{


        		// The && operators short-circuit: unpacking is skipped if the download fails, and
        		// the database update is skipped if unpacking fails.
        		if ((AppModel.downloadFile() && AppModel.unpackZip()) && AppModel.myDbHelper.updateDB())
                    {
                        AppModel.saveBaseSettings(mActivity);
                        message = mActivity.getString(R.string.actualisation_success);
                    }
                    else
                    {
                        // isNewServerData has already changed AppModel fields such as dataVersion.
                        // On failure the settings are loaded rather than saved.
                        AppModel.loadBaseSettings(mActivity);
                        message = mActivity.getString(R.string.actualisation_failed);
                    }

    		} else {
    			if(AppModel.message != null && AppModel.message != "") {
    				message = AppModel.message;
    			} else {
    				message = mActivity.getString(R.string.no_new_data);
    			}
    			
    		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
