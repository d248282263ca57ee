/*
 * Links a server and a client through a stringified object reference kept in a file. The server
 * activates the root POA's manager, registers one Hello, writes the reference and blocks in
 * orb.run. The client reads the reference, builds a request by hand and prints the string reply.
 */
import java.nio.file.*;
import java.util.Properties;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;

/** "server FILE" serves a Hello, its IOR in FILE; "client FILE" calls it. */
public class Hello extends Servant implements InvokeHandler {
    public String[] _all_interfaces(POA poa, byte[] id) { return new String[] {"IDL:Hello:1.0"}; }

    /** As an IDL skeleton does: read the arguments, run the operation, write the reply. */
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        // The operation name is never checked, so any request reads one string; the client's
        // "world" yields "Hello, world!".
        String name = in.read_string();
        OutputStream out = rh.createReply();
        out.write_string("Hello, " + name + "!");
        return out;
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB orb = ORB.init(args, props);
        Path file = Path.of(args[1]);
        if (args[0].equals("server")) {
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            root.the_POAManager().activate();
            Files.writeString(file, orb.object_to_string(root.servant_to_reference(new Hello())));
            System.out.println("Server ready");
            orb.run();
        } else {
            ObjectImpl hello = (ObjectImpl) orb.string_to_object(Files.readString(file));
            // true asks for a reply, which _invoke below waits for.
            OutputStream out = hello._request("sayHello", true);
            out.write_string("world");
            System.out.println(hello._invoke(out).read_string());
            orb.destroy();
        }
    }
}
