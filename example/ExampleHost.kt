// Example playing the host IDE's part: it loads the extension from plugin.xml and calls it around a freeze.
import com.intellij.diagnostic.FreezeProfiler
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import org.w3c.dom.Element
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory

fun loadFreezeProfiler(): FreezeProfiler {
  // The descriptor is found through FreezeProfiler's class loader, and parsing fails at once if
  // /META-INF/plugin.xml is not on the classpath.
  val pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(FreezeProfiler::class.java.getResourceAsStream("/META-INF/plugin.xml"))
  // Only the first diagnostic.freezeProfiler element counts, and the cast fails if there is none.
  val extension = pluginXml.getElementsByTagName("diagnostic.freezeProfiler").item(0) as Element
  val constructor = Class.forName(extension.getAttribute("implementation")).getDeclaredConstructor()
  // This lets a non-public implementation constructor be called.
  constructor.isAccessible = true
  try {
    return constructor.newInstance() as FreezeProfiler
  }
  catch (e: InvocationTargetException) {
    // Unwrapping lets the constructor's own exception reach the caller, so main and the tests can
    // catch ExtensionNotApplicableException directly.
    throw e.targetException
  }
}

/**
 * The profiler is the receiver, so the result is the list returned by getAttachments after stop.
 */
fun freeze(profiler: FreezeProfiler, dir: Path, nanos: Long) = profiler.run {
  start(dir)
  val end = System.nanoTime() + nanos
  // The busy loop keeps the calling thread on the CPU for the whole interval, for example two
  // seconds for 2_000_000_000.
  while (System.nanoTime() < end) {}
  stop()
  getAttachments(dir)
}

fun main(args: Array<String>) {
  // If no first argument is given, a new temporary directory holds the snapshot.
  val dir = args.getOrNull(0)?.let { Path.of(it) } ?: Files.createTempDirectory("freeze")
  val profiler = try {
    loadFreezeProfiler()
  }
  catch (e: ExtensionNotApplicableException) {
    println("The profiler applies only in EAP or internal builds: add -Dapplication.internal=true")
    return
  }
  // An optional second argument names a crash report, and its text is checked before the freeze,
  // so a report that names the profiler can switch profiling off first.
  args.getOrNull(1)?.let { profiler.checkCrash(Files.readString(Path.of(it))) }
  val attachments = freeze(profiler, dir, 2_000_000_000)
  if (attachments.isEmpty()) println("No attachment in $dir")
  // This expects every attachment to have a file.
  attachments.forEach { println("Attachment ${it.path}: ${it.file}, ${Files.size(it.file!!)} bytes") }
}
