/*
 * Device categories a parse can report, with unknown as the fallback.
 */
package pt.sapo.wa.ua;

public enum DeviceType
{
   unknown, pc, mobile_phone, tablet, set_top_box, tv, games_console, media_player
}
