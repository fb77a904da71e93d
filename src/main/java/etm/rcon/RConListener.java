package etm.rcon;

/**
 * Use this interface to be able to receive new players/commands
 * 
 *
 */
public interface RConListener {
  /**
   * Gets called when a new player is added
   * @param player the new Player
   */
  public void playerChanged(Player player);
  
  /**
   * Gets called when a new command is loaded
   * @param command the new Command
   */
  public void commandChanged(Command command);
}
