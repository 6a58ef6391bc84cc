/*
 * Server-side RMI dispatcher for specmailclient. The RMI runtime hands dispatch an incoming call,
 * its operation number and an interface hash. dispatch then unmarshals any argument, invokes the
 * matching method on the target and marshals the reply. The operation number indexes operations,
 * whose entries are in alphabetical order of method signature, so case n must name the same method
 * as operations[n]. Each case releases the input stream before invoking the server and opens the
 * result stream only after the method returns. A method that throws therefore leaves its exception
 * to propagate out of dispatch.
 */
import org.dordetix.specmail.Configuration;
import org.dordetix.specmail.ResultSet;

public final class specmailclient_Skel
  implements java.rmi.server.Skeleton
{
    private static final java.rmi.server.Operation[] operations = {
        new java.rmi.server.Operation("void clearStatistics(boolean)"),
        new java.rmi.server.Operation("void createThreads(org.dordetix.specmail.Configuration)"),
        new java.rmi.server.Operation("void exit()"),
        new java.rmi.server.Operation("org.dordetix.specmail.ResultSet getStatistics()"),
        new java.rmi.server.Operation("boolean isJarValid()"),
        new java.rmi.server.Operation("void rampDown()"),
        new java.rmi.server.Operation("void start()"),
        new java.rmi.server.Operation("void stop()"),
        new java.rmi.server.Operation("void waitComplete(boolean)")
    };
    
    /**
     * Must equal the hash sent with each call; any other value makes dispatch throw
     * SkeletonMismatchException before it touches the target.
     */
    private static final long interfaceHash = -1404425518229693462L;
    
    public java.rmi.server.Operation[] getOperations() {
        try {
	    // Returns a copy so callers cannot alter the shared table.
	    return operations.clone();
	} catch (Throwable t) {
	    // rethrow casts the throwable to its type parameter T, so even a checked exception leaves
	    // getOperations without being declared; rethrow never actually returns.
	    throw rethrow(t);
	}
    }
    
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws Exception
    {
        if (hash != interfaceHash)
            throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
        
        // The cast assumes the runtime passes only the specmailclient this dispatcher serves; any
        // other object throws ClassCastException.
        specmailclient server = (specmailclient) obj;
        switch (opnum) {
        case 0: // clearStatistics(boolean)
        {
            boolean boolParam;
            try {
                java.io.ObjectInput in = call.getInputStream();
                boolParam = in.readBoolean();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } finally {
                // Releasing in finally frees the input stream whether or not the argument was
                // read, and does so before the server call, which may run for a long time.
                call.releaseInputStream();
            }
            server.clearStatistics(boolParam);
            try {
                // Passing true marks the reply as a normal return; void methods write nothing
                // further to it.
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        case 1: // createThreads(org.dordetix.specmail.Configuration)
        {
            Configuration configParam;
            try {
                java.io.ObjectInput in = call.getInputStream();
                // Reading the Configuration argument deserialises it, so a missing class and a
                // stream error both surface as UnmarshalException.
                configParam = (Configuration) in.readObject();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } catch (java.lang.ClassNotFoundException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } finally {
                call.releaseInputStream();
            }
            server.createThreads(configParam);
            try {
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        case 2: // exit()
        {
            // exit takes no arguments, so the input stream is released without reading.
            // server.exit ends the process, and the reply below is never reached.
            call.releaseInputStream();
            server.exit();
            try {
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        case 3: // getStatistics()
        {
            call.releaseInputStream();
            ResultSet result = server.getStatistics();
            try {
                java.io.ObjectOutput out = call.getResultStream(true);
                // The ResultSet is written as a serialised object, unlike the boolean in case 4,
                // which uses writeBoolean.
                out.writeObject(result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        case 4: // isJarValid()
        {
            call.releaseInputStream();
            boolean result = server.isJarValid();
            try {
                java.io.ObjectOutput out = call.getResultStream(true);
                out.writeBoolean(result);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        case 5: // rampDown()
        {
            call.releaseInputStream();
            server.rampDown();
            try {
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        case 6: // start()
        {
            call.releaseInputStream();
            server.start();
            try {
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        case 7: // stop()
        {
            call.releaseInputStream();
            server.stop();
            try {
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        case 8: // waitComplete(boolean)
        {
            boolean boolParam;
            try {
                java.io.ObjectInput in = call.getInputStream();
                boolParam = in.readBoolean();
            } catch (java.io.IOException e) {
                throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
            } finally {
                call.releaseInputStream();
            }
            // The reply is sent only after waitComplete returns.
            server.waitComplete(boolParam);
            try {
                call.getResultStream(true);
            } catch (java.io.IOException e) {
                throw new java.rmi.MarshalException("error marshalling return", e);
            }
            
            break;
        }
        
        default:
            // Operation numbers outside 0 to 8 match no entry in operations.
            throw new java.rmi.UnmarshalException("invalid method number");
        }
    }
    
    /** The private method which rethrows the exception passed to it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)throws T  {      throw (T) t;  }
}
