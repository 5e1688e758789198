/*
 * Shows a native dialog on Vest.parentView with the given title and message, shaped by an optional
 * string map. The map chooses the type and the button captions, and it is handed back when the
 * dialog closes. The positive button passes the map to App.vplug.closeVestAlert when one was
 * given, while the negative button only logs.
 */
package jp.co.veltarix.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.HashMap;

import jp.co.veltarix.dev.vplug.App;

public class VestAlert {
    Activity activity;

    public VestAlert(Activity activity) {
        this.activity = activity;
    }public void show(String message, String title) {
        show(message, title, null);
    }

    public void show(String message, String title, HashMap<String, String> options) {

        if (title.isEmpty()) {

        }
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(Vest.parentView);
        alertdialog.setTitle(title);
        alertdialog.setMessage(message);
        String type = App.choose(options, "type", "alert");

        // right_caption wins over caption, which wins over OK; left_caption falls back to キャンセル.
        String left_caption = App.choose(options, "left_caption", "キャンセル");
        String right_caption = App.choose(options, "right_caption", App.choose(options, "caption", "OK"));

        DialogInterface.OnClickListener postclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.Log.d("AlertDialog", "Positive which :" + which);
                if(options!=null)
                    App.vplug.closeVestAlert(options);


            }
        };
        DialogInterface.OnClickListener naegativeclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.Log.d("AlertDialog", "Negative which :" + which);


            }
        };
        // A second, negative button appears for type confirm, or whenever either caption option is
        // present, even with type alert.
        if (type.equals("confirm") ||
                App.choose(options, "left_caption")!=null ||
                        App.choose(options, "right_caption")!=null) {
            alertdialog.setNegativeButton(left_caption, naegativeclick);
        }

        alertdialog.setPositiveButton(right_caption, postclick);



        alertdialog.show();
    }

}
