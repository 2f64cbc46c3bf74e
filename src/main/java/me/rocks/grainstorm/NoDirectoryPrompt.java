/*
 * Runs on the UI thread and shows a prompt for a missing directory: request code 44 words it for
 * recordings and any other code for the home directory. Its Set now button is a
 * SetDirectoryListener that uses this prompt's activity and request code.
 */
package me.rocks.grainstorm;

import androidx.appcompat.app.AlertDialog;

final class NoDirectoryPrompt implements Runnable 
{
    final Grainstorm activity;
    final int requestCode;

    NoDirectoryPrompt(final Grainstorm activity, final int requestCode) 
    {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() 
    {        
        final AlertDialog.Builder asknofile = new AlertDialog.Builder(activity, R.style.MyAlertdialogtheme);

        asknofile.setTitle((requestCode == 44) ? "No recording directory set." : "No home directory set.");
        asknofile.setMessage((requestCode == 44) ? "Recordings will be saved to that directory." : "Presets and Midimappings will be saved to that directory. There will be subfolders created in that directory, it is recommended you create a new directory.");
        asknofile.setPositiveButton("Set now", new SetDirectoryListener(this));
        asknofile.show();
    }
}
