/*
 * Stand-in for the games' own game class, which can't be had: a blank libGDX game in a real LWJGL 2
 * window. With a diagnostic argument it prints that argument and the GL version once it is
 * created, then ends itself; without one its window stays open until it is closed.
 */
package beatdz;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

public final class TreoQuai extends ApplicationAdapter {
	private final String[] args;
	private TreoQuai(String[] args) { this.args = args; }
	/** What each launcher's main does. */
	public static void start(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		// Else a normal end exits with status 255.
		config.forceExit = false;
		LwjglApplicationConfiguration.disableAudio = true;
		new LwjglApplication(new TreoQuai(args), config);
	}
	@Override public void create() {
		if (args.length == 0) return;
		System.out.println(args[0] + " " + Gdx.gl.glGetString(GL20.GL_VERSION));
		Gdx.app.exit();
	}
}
