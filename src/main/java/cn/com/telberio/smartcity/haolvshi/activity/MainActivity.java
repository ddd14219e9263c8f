/*
 * Screen that shows the activity_main layout and does nothing else of its own. Each lifecycle
 * override wraps the superclass call with ActivityInfo trace calls keyed by this class's name.
 * onCreate, onStart and onResume are bracketed by start and end traces. Pause is reported before
 * the superclass call, and finish and stop are reported after it.
 */
package cn.com.telberio.smartcity.haolvshi.activity;

import android.os.Bundle;

import cn.com.telberio.smartcity.haolvshi.base.BaseActivity;
import cn.com.telberio.smartcity.haolvshiapp.R;

import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.instrumentation.Instrumented;

@Instrumented
public class MainActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(MainActivity.class.getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ActivityInfo.endTraceActivity(MainActivity.class.getName());
  }

  @Override
  public void finish() {
    super.finish();
    ActivityInfo.finishActivity(MainActivity.class.getName());
  }

  @Override
  public void onPause() {
    ActivityInfo.pauseActivity(MainActivity.class.getName());
    super.onPause();
  }

  @Override
  public void onResume() {
    // resumeActivity receives the class name for both of its arguments.
    ActivityInfo.resumeActivity(MainActivity.class.getName(), MainActivity.class.getName());
    super.onResume();
    ActivityInfo.endResumeTrace(MainActivity.class.getName());
  }

  @Override
  public void onStart() {
    ActivityInfo.onStartTrace(MainActivity.class.getName());
    super.onStart();
    ActivityInfo.endStartTrace(MainActivity.class.getName());
  }

  @Override
  public void onStop() {
    super.onStop();
    // stopActivity takes no class name, unlike the other trace calls in this class.
    ActivityInfo.stopActivity();
  }
}
