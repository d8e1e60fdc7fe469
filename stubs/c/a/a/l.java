/* Stand-in for the ad network SDK (AdColony) under its shrunk name: the ad listener. */
package c.a.a;

public interface l {

  void onRequestFilled(k ad);

  void onRequestNotFilled(m zone);

  void onOpened(k ad);

  void onClosed(k ad);

  void onExpiring(k ad);
}
