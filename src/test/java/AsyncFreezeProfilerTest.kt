/*
 * Drives the profiler extension through the example host's loadFreezeProfiler and freeze helpers
 * and reads each snapshot back as a JFR recording to check its events. Each test gets its own
 * temporary folder. setUp turns on internal mode and the profiling registry key. tearDown clears
 * those and the all-threads key, because system properties and registry values outlive a test
 * within the JVM.
 */
import com.intellij.diagnostic.FreezeProfiler
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.util.registry.Registry
import jdk.jfr.consumer.RecordingFile
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AsyncFreezeProfilerTest {
  @get:Rule
  val tmp = TemporaryFolder()
  private val dir by lazy { tmp.root.toPath() }

  @Before
  fun setUp() {
    System.setProperty("application.internal", "true")
    Registry.get("freeze.reporter.profiling").setValue(true)
  }

  @After
  fun tearDown() {
    System.clearProperty("application.internal")
    Registry.get("freeze.reporter.profiling").setValue(false)
    Registry.get("freeze.reporter.profiling.all.threads").setValue(false)
  }

  /**
   * This half-second freeze is a quarter of the one that main runs.
   */
  private fun freeze(profiler: FreezeProfiler, dir: Path) = freeze(profiler, dir, 500_000_000)

  private fun eventNames(file: Path?) = RecordingFile.readAllEvents(file).map { it.eventType.name }

  @Test
  fun `a freeze is profiled into an attached snapshot`() {
    val attachment = freeze(loadFreezeProfiler(), dir).single()
    assertEquals("snapshot.jfr", attachment.path)
    assertTrue(attachment.isIncluded)
    // ExecutionSample events show that the busy thread was sampled on the CPU.
    assertTrue("jdk.ExecutionSample" in eventNames(attachment.file))
  }

  @Test
  fun `all threads are profiled by wall clock when the registry asks`() {
    Registry.get("freeze.reporter.profiling.all.threads").setValue(true)
    // With all threads on, the snapshot is expected to hold wall-clock samples rather than only
    // CPU ones.
    assertTrue("profiler.WallClockSample" in eventNames(freeze(loadFreezeProfiler(), dir).single().file))
  }

  @Test
  fun `the extension applies only in EAP and internal builds`() {
    System.clearProperty("application.internal")
    assertFailsWith<ExtensionNotApplicableException> { loadFreezeProfiler() }
  }

  @Test
  fun `a crash that names the profiler turns profiling off`() {
    val profiler = loadFreezeProfiler()
    // This crash text does not name the profiler's code, so the key stays on.
    profiler.checkCrash("SIGSEGV in libjvm.so")
    assertTrue(Registry.`is`("freeze.reporter.profiling"))
    profiler.checkCrash("at com.intellij.profiler.ultimate.async.AsyncFreezeProfiler.stop")
    assertFalse(Registry.`is`("freeze.reporter.profiling"))
    // Once the key is off, a full freeze yields no attachment.
    assertEquals(emptyList(), freeze(profiler, dir))
  }

  @Test
  fun `a failed start turns the extension off`() {
    val profiler = loadFreezeProfiler()
    // Starting into a directory that does not exist fails. The later freeze into the real folder
    // must also write nothing, so one failure keeps this instance off.
    assertEquals(emptyList(), freeze(profiler, dir.resolve("missing")))
    freeze(profiler, dir)
    assertFalse(Files.exists(dir.resolve("snapshot.jfr")))
  }

  @Test
  fun `no attachment for a missing or a 16-byte snapshot`() {
    val profiler = loadFreezeProfiler()
    assertEquals(emptyList(), profiler.getAttachments(dir))
    Files.write(dir.resolve("snapshot.jfr"), ByteArray(16))
    // A 16-byte file is treated like a missing one.
    assertEquals(emptyList(), profiler.getAttachments(dir))
  }
}
