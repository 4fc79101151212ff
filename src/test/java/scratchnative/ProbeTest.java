package scratchnative;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ProbeTest {
  @Test
  public void probe() {
    Context c = RuntimeEnvironment.getApplication();
    System.out.println("PROBE app=" + c.getClass() + " nativeLibraryDir=" + c.getApplicationInfo().nativeLibraryDir + " dataDir=" + c.getApplicationInfo().dataDir + " cwd=" + new java.io.File(".").getAbsolutePath());
  }
}
