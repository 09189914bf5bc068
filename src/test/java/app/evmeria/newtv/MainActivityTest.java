/*
 * Checks that MainActivity hands its screen to the React delegate. The delegate's onCreate sets a
 * single TextView holding the main component name, so child 0 of the content frame carries it.
 */
package app.evmeria.newtv;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheComponentItsDelegateNames() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        assertEquals("evmeria_tvos", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
