/*
 * The RPC envelope goes through a fixed byte array, where marshal returns the end offset that
 * bounds unmarshal. The two accounts are appended to one stream, sharing the buffer that marshal
 * hands back. An Unmarshaller then pulls them out one by one until the stream is used up.
 */
import com.networknt.colfer.Account;
import com.networknt.colfer.ColferRpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

// Writes a ColferRpc envelope and two Accounts in the Colfer format, reads them back and prints them.
// Run from the project's root after `mvn -B package`: java -cp target/classes example/AccountExample.java
public class AccountExample {

    public static void main(String[] args) throws Exception {
        ColferRpc rpc = new ColferRpc();
        rpc.setHost("lightapi.net");
        rpc.setService("account");
        rpc.setAction("transfer");
        rpc.setVersion("0.1.0");

        // 256 bytes leaves room for these short strings; a message that does not fit makes marshal
        // throw BufferOverflowException.
        byte[] buf = new byte[256];
        // Marshalling starts at offset 0, so the returned end offset n is also the encoded length.
        int n = rpc.marshal(buf, 0);
        ColferRpc envelope = new ColferRpc();
        // Passing n as the end keeps decoding inside the bytes just written.
        envelope.unmarshal(buf, 0, n);
        System.out.printf("envelope (%d bytes): host=%s service=%s action=%s version=%s%n",
            n, envelope.getHost(), envelope.getService(), envelope.getAction(), envelope.getVersion());

        Account from = new Account();
        from.setAccountNo("1001");
        from.setAccountType("checking");
        from.setAccountName("Jane Doe");
        from.setBalance(250.5f);
        from.setDebit(49.5f);

        Account to = new Account();
        to.setAccountNo("2002");
        to.setAccountType("savings");
        to.setAccountName("John Roe");
        to.setBalance(1049.5f);
        to.setCredit(49.5f);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The returned buffer is kept so the second marshal can reuse it instead of starting over.
        byte[] scratch = from.marshal(out, null);
        to.marshal(out, scratch);

        // A null buffer leaves the Unmarshaller to choose its own read buffer.
        Account.Unmarshaller in = new Account.Unmarshaller(new ByteArrayInputStream(out.toByteArray()), null);
        // next() returns null once the stream ends exactly on a message boundary.
        for (Account a = in.next(); a != null; a = in.next()) {
            System.out.printf("account %s (%s) %s: balance=%.2f debit=%.2f credit=%.2f%n",
                a.getAccountNo(), a.getAccountType(), a.getAccountName(), a.getBalance(), a.getDebit(), a.getCredit());
        }
    }
}
