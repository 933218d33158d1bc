// Stand-in for the DCloud HTML5+ runtime's entry activity, which shows the app's web screens. The
// runtime is served by no registry and is not rebuilt here: this plain Activity lets MainEntry run.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
