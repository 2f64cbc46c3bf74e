/*
 * When Set now is pressed, closes the prompt and opens the system folder picker with persistable
 * write access, passing the owner's request code. onActivityResult then stores the chosen tree as
 * the recording (44) or home (45) directory. A toast shows the exception if the picker cannot
 * start.
 */
package me.rocks.grainstorm;

import android.content.DialogInterface;
import android.content.Intent;

class SetDirectoryListener implements DialogInterface.OnClickListener
{
    final NoDirectoryPrompt owner;
    
    SetDirectoryListener(final NoDirectoryPrompt owner) 
    {
        this.owner = owner;
    }
        
    public void onClick(DialogInterface dialog, int which) 
    {
        dialog.dismiss();
        try
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);                                    
            owner.activity.startActivityForResult(intent, owner.requestCode);
        }
        catch(Exception e) { Grainstorm.showToast(e.toString()); }
    }
}
