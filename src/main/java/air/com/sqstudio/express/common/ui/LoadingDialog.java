package air.com.sqstudio.express.common.ui;

import air.com.sqstudio.express.R;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

/**
 * A single dialog is kept. Later calls from the same activity reuse it; a call from another
 * activity builds a new one on that activity's window.
 */
public class LoadingDialog
{
  private static AlertDialog dialog;

  public static void showLoading(Activity activity)
  {
    showLoading(activity,activity.getString( R.string.query_loading_bar_tips ));
  }

  public static void showLoading(Activity activity, String noteString )
  {
    if(dialog==null || dialog.getOwnerActivity()!=activity)
    {
      View dialogLayout = activity.getLayoutInflater().inflate( R.layout.tools_loading_bar, null );
      dialog = new AlertDialog.Builder(activity).setView( dialogLayout ).setCancelable( false ).show();
      // The owner marks the activity whose window the dialog was built on.
      dialog.setOwnerActivity(activity);
    }
    TextView note = (TextView) dialog.findViewById( R.id.txt_note );
    if ( note != null )
    {
      note.setText( noteString );
    }
    if (!dialog.isShowing()){
      // Any exception from show() is printed and dropped, so the caller carries on.
      try {
        dialog.show();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void dismissLoading()
  {
    if ( dialog != null && dialog.isShowing() )
    {
      dialog.dismiss();
    }
  }
}
