// Stand-in for the Nokia UI API's Sound (a device API that no registry serves):
// only the members MainCanvas calls. MainCanvas plays through MMAPI Players, so this
// class is never created; stop, resume and release do nothing.
package com.nokia.mid.sound;

public class Sound {

	public void stop() {
	}

	public void resume() {
	}

	public void release() {
	}
}
