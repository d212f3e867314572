/*
 * Puts an automation name into an Intent extra keyed by intentExtraName and passes that Intent to
 * InteractionService.enqueueWork.
 */
package com.zalrelio.autointeraction;

import android.content.Context;
import android.content.Intent;

public class InteractionInterface {

    public static String intentExtraName = "automation";

    public static void RunUiAutomation(Context context, String automationName) {
        Intent intent = new Intent();
        intent.putExtra(intentExtraName, automationName);

        InteractionService.enqueueWork(context, intent);
    }

}
