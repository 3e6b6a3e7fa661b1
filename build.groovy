// Run by gmavenplus before compiling. Maven can't resolve the androidx POMs (conflicting exact
// ranges, AARs named without their type), so the closure is listed here and fetched without them:
// each AAR is unpacked and its classes.jar put on the classpath, then Debian's aapt makes the R
// classes of the app and its libraries and the resource apk that Robolectric reads.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

// group:artifact[,artifact...]:extension:version
def libraries = [compile: '''
androidx.activity:activity,activity-compose:aar:1.9.3
androidx.annotation:annotation-experimental:aar:1.4.1
androidx.annotation:annotation-jvm:jar:1.8.1
androidx.arch.core:core-common:jar:2.2.0
androidx.arch.core:core-runtime:aar:2.2.0
androidx.collection:collection-jvm:jar:1.4.4
androidx.compose.animation:animation-android,animation-core-android:aar:1.7.6
androidx.compose.foundation:foundation-android,foundation-layout-android:aar:1.7.6
androidx.compose.material:material-icons-core-android,material-icons-extended-android,material-ripple-android:aar:1.7.6
androidx.compose.runtime:runtime-android,runtime-saveable-android:aar:1.7.6
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-tooling-preview-android,ui-unit-android,ui-util-android:aar:1.7.6
androidx.compose.material3:material3-android:aar:1.3.1
androidx.concurrent:concurrent-futures:jar:1.1.0
androidx.core:core,core-ktx:aar:1.13.1
androidx.customview:customview:aar:1.0.0
androidx.customview:customview-poolingcontainer:aar:1.0.0
androidx.emoji2:emoji2:aar:1.3.0
androidx.fragment:fragment:aar:1.5.7
androidx.graphics:graphics-path:aar:1.0.1
androidx.interpolator:interpolator:aar:1.0.0
androidx.lifecycle:lifecycle-common-jvm:jar:2.8.7
androidx.lifecycle:lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-viewmodel-android,lifecycle-viewmodel-compose-android,lifecycle-viewmodel-savedstate:aar:2.8.7
androidx.loader:loader:aar:1.1.0
androidx.savedstate:savedstate:aar:1.2.1
androidx.tracing:tracing:aar:1.1.0
androidx.versionedparcelable:versionedparcelable:aar:1.1.1
androidx.viewpager:viewpager:aar:1.0.0
com.google.android.gms:play-services-auth:aar:21.4.0
com.google.android.gms:play-services-auth-base:aar:18.0.10
com.google.android.gms:play-services-base,play-services-basement:aar:18.5.0
com.google.android.gms:play-services-tasks:aar:18.2.0
org.jetbrains.kotlinx:kotlinx-coroutines-android,kotlinx-coroutines-core-jvm:jar:1.8.1
''', test: '''
androidx.compose.ui:ui-test-android,ui-test-junit4-android:aar:1.7.6
androidx.concurrent:concurrent-futures-ktx:jar:1.1.0
androidx.test:core:aar:1.6.1
androidx.test:runner:aar:1.5.0
androidx.test.espresso:espresso-core:aar:3.5.0
androidx.test.ext:junit:aar:1.2.1
androidx.test.services:storage:aar:1.5.0
com.google.code.findbugs:jsr305:jar:2.0.2
com.squareup:javawriter:jar:2.1.1
org.hamcrest:hamcrest-integration,hamcrest-library:jar:1.3
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:jar:1.8.1
''']

def system = session.container.lookup(RepositorySystem)
def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def artifacts = [] as Set, resources = [], packages = []
// Unpacks an AAR and gives its jars: classes.jar, then any in libs/.
def unpack = { String name, File aar ->
    def dir = new File(target, "aar/$name")
    def zip = new ZipFile(aar)
    zip.entries().findAll { !it.directory }.each {
        def file = new File(dir, it.name)
        file.parentFile.mkdirs()
        file.bytes = zip.getInputStream(it).bytes
        // aapt v1 with the API 29 framework knows neither android:lStar nor <id name="x"/>.
        if (it.name ==~ /res\/values.*\.xml/) {
            file.text = file.text.replaceAll(/.*android:lStar.*\n/, '').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
        }
    }
    if (new File(dir, 'res').exists()) resources += ['-S', "$dir/res"]
    if (new File(dir, 'R.txt').size() > 0) packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
}
// AARs that Maven resolved itself (Robolectric's androidx.test ones) are on no classpath either.
project.artifacts.findAll { it.type == 'aar' }.each {
    it.file = unpack("$it.groupId.$it.artifactId", it.file)[0]
    it.artifactHandler = handler
}
libraries.each { scope, list ->
    list.trim().eachLine { line ->
        def (group, names, extension, version) = line.split(':')
        names.split(',').each { name ->
            def request = new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(group, name, extension, version), project.remoteProjectRepositories, null)
            def jars = [system.resolveArtifact(session.repositorySession, request).artifact.file]
            if (extension == 'aar') jars = unpack("$group.$name", jars[0])
            jars.eachWithIndex { jar, index ->
                def artifact = new DefaultArtifact(group, name, version, scope, 'jar', index ? "lib$index" : null, handler)
                artifact.file = jar
                artifacts << artifact
            }
        }
    }
}
project.resolvedArtifacts = project.artifacts + artifacts

def generated = new File(target, 'generated-sources/r')
generated.mkdirs()
def aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
            '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', 'src/main/res', *resources,
            '--extra-packages', packages.join(':'), '-J', generated, '-F', "$target/resources.ap_"]*.toString().execute(null, project.basedir)
def output = new StringBuilder()
aapt.waitForProcessOutput(output, output)
if (aapt.exitValue()) throw new IllegalStateException("aapt failed:\n$output")
project.addCompileSourceRoot(generated.path)
project.addCompileSourceRoot("$project.basedir/stubs/livekit")
project.addTestCompileSourceRoot("$project.basedir/stubs/server")

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
new File(target, 'assets').mkdirs()
config.text = """android_merged_manifest=$project.basedir/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=pt.velmenia.radio
"""
