/*
 * Task that HomeFragment runs through the task executor; its call sends the open-dashboard request
 * with a logging-only callback and returns null.
 */
package com.pelverix.android;

import java.util.concurrent.Callable;

final class LaunchDashboardReporter implements Callable {

    final HomeFragment homeFragment;

    LaunchDashboardReporter(HomeFragment homeFragment) {

        this.homeFragment = homeFragment;
    }

    @Override
    public Object call() {

        WebServiceClient.getInstance().openDashboard(new LaunchDashboardCallback(this));
        return null;
    }
}
