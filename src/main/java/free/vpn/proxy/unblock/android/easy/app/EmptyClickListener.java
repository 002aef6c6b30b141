/*
 * Dialog click handler whose onClick ignores the clicked button and does nothing.
 */
package free.vpn.proxy.unblock.android.easy.app;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Do nothing

    }
}
