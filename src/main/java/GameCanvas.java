import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas. Key presses become one pending action that the screen consumes in
 * handleKey().
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	static int softKeyLeft, softKeyLeft2,
		 softKeyRight, softKeyRight2;
	
	static final GameCanvas instance = new GameCanvas();

	/**
	 * Action codes: 4 select or left soft key, 5 right soft key, 2 up, 3 down, 1 left, 0 right, -2
	 * key left for text input, -1 none.
	 */
	protected final void keyPressed(int code)
	{
		PageView.keyCode = code;
		if (PageView.loading) return;
		int action = -1;
		try
		{
			if ((code == softKeyLeft) || (code == softKeyLeft2))
			{
				action = 4;
				return;
			}
			if ((code == softKeyRight) || (code == softKeyRight2))
			{
				action = 5;
				return;
			}
			// In input mode, number keys that map to game actions stay -2 so they reach the text
			// field. Other keys mapped to those actions still navigate.
			if (ContentLoader.currentScreen().inputMode == 1) action = -2;
			else if (code == Canvas.KEY_NUM5) { action = 4; return; }
			int act = getGameAction(code);
			if ((act == Canvas.FIRE) && (action == -2))
			{
				action = 4;
				if (PageView.keyCode == Canvas.KEY_NUM5) action = -2;
				return;
			}
			if (act == Canvas.FIRE) { action = 4; return; }
			if ((act == Canvas.UP) && (action == -2))
			{
				action = 2;
				if (PageView.keyCode == Canvas.KEY_NUM2) action = -2;
				return;
			}
			if (act == Canvas.UP) { action = 2; return; }
			if ((act == Canvas.RIGHT) && (action == -2))
			{
				action = 0;
				if (PageView.keyCode == Canvas.KEY_NUM6) action = -2;
				return;
			}
			if (act == Canvas.RIGHT) { action = 0; return; }
			if ((act == Canvas.LEFT) && (action == -2))
			{
				action = 1;
				if (PageView.keyCode == Canvas.KEY_NUM4) action = -2;
				return;
			}
			if (act == Canvas.LEFT) { action = 1; return; }
			if ((act == Canvas.DOWN) && (action == -2))
			{
				action = 3;
				if (PageView.keyCode == Canvas.KEY_NUM8) action = -2;
				return;
			}
			if (act == Canvas.DOWN) action = 3;
		}
		finally
		{
			// Runs after every return. An unconsumed action is kept and newer presses are dropped.
			if (ContentLoader.currentScreen().pendingAction == -1)
				ContentLoader.currentScreen().pendingAction = action;
		}
	}

	/**
	 * Only up and down repeat.
	 */
	protected final void keyRepeated(int code)
	{
		if (PageView.loading) return;
		if (hasRepeatEvents())
		{
			int act = getGameAction(code);
			if ((act == Canvas.UP) || (act == Canvas.DOWN))
			{
				keyPressed(code);
			}
		}
	}

	protected final void paint(Graphics g)
	{
		PageView page = ContentLoader.currentScreen();
		// When idle, only the overlay is redrawn. Otherwise the full page is painted and the mode
		// is reset to 0.
		if (!page.isIdle())
		{
			ContentLoader.currentScreen().paintPage(g);
			ContentLoader.currentScreen().setMode(0);
		}
		else ContentLoader.currentScreen().paintOverlay(g);
	}

	public final void run()
	{
		long last = System.currentTimeMillis();
		while (!ContentLoader.stopRequested)
		{
			if ((ContentLoader.currentScreen() != null) && ContentLoader.active)
			{
				ContentLoader.currentScreen().handleKey();
				instance.repaint();
				instance.serviceRepaints();
			}
			Thread.yield();
			try
			{ long diff = 30 - (System.currentTimeMillis() - last); if (diff > 0) Thread.sleep(diff); }
			catch (Exception ex) { }
			last = System.currentTimeMillis();
		}
		try
		{
			// Reached once stopRequested is set, so params are saved before exit.
			Application.instance.destroyApp(true);
			Application.instance.notifyDestroyed();
		}
		catch (Exception ex) { }
	}

	protected final void showNotify()
	{
		ContentLoader.currentScreen().setMode(1);
	}
}
