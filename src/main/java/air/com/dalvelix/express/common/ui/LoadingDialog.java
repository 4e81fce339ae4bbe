package air.com.sqstudio.express.common.ui;

import air.com.sqstudio.express.R;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

/**
 * A single dialog is shared by all activities. Later calls reuse it instead of building another.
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
    if(dialog==null)
    {
      View dialogLayout = activity.getLayoutInflater().inflate( R.layout.tools_loading_bar, null );
      dialog = new AlertDialog.Builder(activity).setView( dialogLayout ).setCancelable( false ).show();
    }else
    {
      // The reused dialog keeps the view it was first built with. Only its owner activity is
      // changed.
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
