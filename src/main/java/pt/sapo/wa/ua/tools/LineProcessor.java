/*
 * Callback contract that receives text one line per handle call.
 */
package pt.sapo.wa.ua.tools;

public interface LineProcessor
{
	public void handle(String line);
}
