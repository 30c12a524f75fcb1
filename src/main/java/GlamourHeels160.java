/*
 * MIDlet lifecycle entry that builds and starts the game canvas once, shows it on each start,
 * forwards vibration requests to the display, and stops the game on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlamourHeels160 extends MIDlet
{
  private GlamourCanvas game;
  private Display display;
  public void startApp()
  {
    // startApp runs again after a pause, so this guard keeps the existing canvas instead of
    // creating and starting a second one.
    if ( game == null )
    {
      game = new GlamourCanvas( this );
      game.startGame();
    }
    display = Display.getDisplay( this );
    display.setCurrent( game );
  }

  public void vibra( int duration )
  {
    // Uses the display fetched in startApp, so call only after the first start.
    display.vibrate( duration );
  }

  public void pauseApp()
  {
  }

  public void destroyApp( boolean unconditional )
  {
    if ( game != null )
    {
      game.stopGame();
    }
  }
}
