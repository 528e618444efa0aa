/*
 * Removes the owner's ranking view from the window if it is attached, clears the view reference,
 * and evicts every image key recorded for that view from the owner's image cache before emptying
 * the key list.
 */
package com.pelverix.android;

final class HideViewTask implements Runnable {

    final InGameNotifier owner;

    HideViewTask(final InGameNotifier owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.view != null) {
            if (this.owner.view.getParent() != null) {
                this.owner.windowManager.removeView(this.owner.view);
            }
            this.owner.view = null;
        }
        for (final String key : this.owner.loadedImageKeys) {
            this.owner.imageCache.remove(key);
        }
        this.owner.loadedImageKeys.clear();
    }

}
