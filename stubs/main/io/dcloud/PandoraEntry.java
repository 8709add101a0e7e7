// Stand-in for the uni-app host's main screen: the launcher activity whose context the plugin
// and the UTS modules run in. The host example drives it.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
