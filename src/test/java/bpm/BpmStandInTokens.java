/*
 * Adds one more token to a process instance held by the engine of a BpmStandIn and moves it to
 * nodeId through a superAdmin moveToken action, leaving the instance with more than one token.
 * Holding the engine's monitor makes the id increment, the token insertion and the move a single
 * step for any other code that also synchronizes on the engine.
 */
package bpm;

import java.util.HashMap;
import java.util.Map;

/**
 * 测试用：替身的流程没有并行分支，这里在实例中再放一个标记并移到指定环节（产生该环节的任务），得到有两个标记的实例
 */
public final class BpmStandInTokens {

    private BpmStandInTokens() {
    }

    public static void addToken(BpmStandIn standIn, String piid, String nodeId) {
        BpmEngine engine = standIn.engine;
        synchronized (engine) {
            BpmEngine.Inst inst = engine.instance(piid);
            BpmEngine.Token token = new BpmEngine.Token();
            // Pre-increment makes the new id one past the last one issued: tokenSeq 1 gives "2".
            token.tokenId = String.valueOf(++inst.tokenSeq);
            token.nodeId = nodeId;
            inst.tokens.add(token);
            Map<String, String> p = new HashMap<>();
            p.put("tokenId", token.tokenId);
            p.put("target", nodeId);
            // The token is added to the instance before the action runs, so moveToken can find it
            // by tokenId.
            engine.instanceAction("superAdmin", piid, "moveToken", p);
        }
    }
}
