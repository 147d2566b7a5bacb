/*
 * A row holder for list entries that have no content; binding does nothing.
 */
package net.valbenor.sounds.holders;

import android.view.View;

import net.valbenor.sounds.adapters.RecoveredMessagesAdapter;

import models.Message;

public class EmpyMessageHolder extends RecoveredMessagesAdapter.ViewHolder {

    public EmpyMessageHolder(final View itemView) {
        super(itemView);
    }

    @Override
    public void bind(Message file) {
    }
}
