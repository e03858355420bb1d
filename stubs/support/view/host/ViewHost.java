// Stand-in for the support library's activity base that HostActivity extends.
package support.view.host;

import android.app.Activity;

public class ViewHost extends Activity {
}
