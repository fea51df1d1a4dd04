/*
 * Runs a sample Client session: registers with a password, prints the balance, then logs out,
 * printing each result.
 */
package cn.net.alrinix.metone.api;

public class TestSDKHTTP {

    public static void main(String[] args) {
        Client cl = new Client("YOUR-SDK-SERIAL");
        //1.注册
        System.out.println(cl.registEx("YOUR-PASSWORD"));

        //2.获得余额
        System.out.println("余额:" + cl.getBalance());

        //3.注销
        try {
            // Any exception from logout is printed here, so main finishes normally.
            System.out.println(cl.logout());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
