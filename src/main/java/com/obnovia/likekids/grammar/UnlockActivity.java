/*
 * Shows an upgrade screen whose three buttons each open an app store page through a market URI and
 * then close the screen.
 */
package com.obnovia.likekids.grammar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class UnlockActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unlock);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        hookUI();
    }

    private void hookUI()
    {
        findViewById(R.id.button_unlock).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes every "free" from this app's package name to form the id of the store
                // page.
                String sPackage = getApplicationContext().getPackageName().replaceAll("free", "");
                goToMarket("market://details?id=" + sPackage);
            }
        });

        findViewById(R.id.button_get_llk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // replaceAll treats "grammar." as a regular expression, so the dot matches any
                // character after "grammar".
                String sPackage = getApplicationContext().getPackageName().
                        replaceAll("grammar.", "").
                        replaceAll("free", "");

                goToMarket("market://details?id=" + sPackage);
            }
        });

        findViewById(R.id.app_sale_flags).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToMarket("market://search?q=pub:Example+Publisher");
            }
        });
    }

    /**
     * A failure to start the store, for example when no app handles the URI, is only printed, and
     * the screen closes either way.
     */
    private void goToMarket(String uri)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        finish();
    }
}
