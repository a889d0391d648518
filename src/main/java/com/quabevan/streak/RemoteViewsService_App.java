/*
 * Serves widget list data by creating a RemoteViewsFactory_App on each factory request, passing
 * the context, intent and widget id unchanged.
 */
package com.quabevan.streak;

import android.content.Context;
import android.content.Intent;

import com.quabevan.codybones.CodyBonesRemoteViewService;
import com.quabevan.codybones.CodyBonesRemoteViewsFactory;

// provides RemoteViewsFactory_App

public class RemoteViewsService_App extends CodyBonesRemoteViewService {
    @Override
    public CodyBonesRemoteViewsFactory makeNewFactoryInstance(Context context, Intent intent, int widgetid) {
        return new RemoteViewsFactory_App(context, intent, widgetid);
    }
}
