/*
 * Wraps one shared Redisson client, built from a JSON config file in the class loader's root
 * directory, and hands out distributed objects from it by name: locks, semaphores, maps, topics
 * and topic listeners. Callers reach it through getInstance, which builds the holder on the first
 * call and returns that same holder afterwards. Every getter except getRList reads the shared
 * client; getRList uses whichever client the caller passes in.
 */
package com.taldelor.smartforms.utils;

import com.taldelor.smartforms.webload.GeneralRTopicListener;
import com.opensymphony.xwork2.util.logging.Logger;
import com.opensymphony.xwork2.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.redisson.Redisson;
import org.redisson.api.RList;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RSemaphore;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.listener.MessageListener;
import org.redisson.config.Config;

public class RedissonUtils {

   private static final Logger LOG =
         LoggerFactory.getLogger(RedissonUtils.class);

   /**
    * Holder returned by getInstance; null until the first call.
    */
   private static RedissonUtils redissonUtil = null;

   /**
    * Client behind every getter except getRList; it stays null if reading the config file throws
    * IOException.
    */
   private RedissonClient redisson = null;

   private RedissonUtils() {
      try {
         // The path is the context class loader's root resource path with the file name appended,
         // so the file must sit in that directory on disk; it is parsed with Config.fromJSON, so
         // its content must be JSON despite the .properties name.
         Config config = Config.fromJSON(new File(
               Thread.currentThread().getContextClassLoader().getResource("/")
                     .getPath() + "redisson-config.properties"));

         redisson = Redisson.create(config);
      } catch (IOException e) {
         LOG.error("创建REDISSON 客户端失败", e);
      }
   }

   /**
    * The first call builds the holder and each later call returns that same object.
    */
   public static RedissonUtils getInstance() {
      if (redissonUtil != null) {
         return redissonUtil;
      }

      redissonUtil = new RedissonUtils();

      return redissonUtil;
   }

   public void printRedissonConfig() throws IOException {
      // The cast to Redisson is what exposes getConfig, so it relies on the client created in the
      // constructor.
      Config config = ((Redisson) redisson).getConfig();
      LOG.debug(config.toJSON().toString());
   }

   /**
    * 
    * 从RedissonClient 中获取 分布式锁
    * 
    * @param objectName
    * @return RLock
    */
   public RLock getRLock(String objectName) {
      RLock rLock = redisson.getLock(objectName);

      return rLock;
   }

   public RSemaphore getRSemophore(String objectName) {
      RSemaphore rSemaphore = redisson.getSemaphore(objectName);

      return rSemaphore;
   }

   /**
    * 
    * 从RedissonClient 中获取 RMap
    * 
    * @param objectName
    * @return RMap
    */
   public <K, V> RMap<K, V> getRMap(String objectName) {
      RMap<K, V> map = redisson.getMap(objectName);

      return map;
   }

   /**
    * 
    * 从RedissonClient 中获取 RList
    * 
    * @param redissonClient
    * @param objectName
    * @return RList
    */
   public <V> RList<V> getRList(RedissonClient redissonClient,
         String objectName) {
      // Unlike the other getters, this reads from the caller's client, not the shared one.
      RList<V> rList = redissonClient.getList(objectName);

      return rList;
   }

   /**
    * 
    * 从RedissonClient 中获取 RTopic
    * 
    * @param objectName
    * @return RTopic
    */
   public <M> RTopic<M> getRTopic(String objectName) {
      RTopic<M> rTopic = redisson.getTopic(objectName);

      return rTopic;
   }

   /**
    * 
    * 往RedissonClient 中 RTopic 中添加监听器
    * 
    * @param objectName
    * @param listener
    * @return void
    */
   public void addRTopicListener(
         String objectName, final GeneralRTopicListener listener) {
      // The topic is typed to String, so each message reaches the listener as a String, and the
      // channel name is dropped when forwarding to GeneralRTopicListener.
      RTopic<String> rTopic = redisson.getTopic(objectName);

      rTopic.addListener(new MessageListener<String>() {
         public void onMessage(String channel, String msg) {
            listener.onMessage(msg);
         } 
      });
   }

   /**
    * 
    * 消除RedissonClient 中 RTopic 中监听器
    * 
    * @param objectName
    * @return void
    */
   public void removeRTopicListeners( String objectName) {
      RTopic<String> rTopic = redisson.getTopic(objectName);

      // Removes every listener on the topic, not only the ones added through addRTopicListener.
      rTopic.removeAllListeners();
   }

}
