/*
 * Heartbeat payload sent by a client, carrying the client instance id; one shared instance is
 * built at class load, and the id is taken at that time.
 */
package com.alibaba.dubbo.remoting;

import java.io.Serializable;

import kd.bos.instance.Instance;

/**
 * 客户端发起心跳时候的客户端应用的实例
 */
public class Ping implements Serializable {
   private String clientInstanceId = Instance.getInstanceId();//提前分配好

   private static final long serialVersionUID = 378590286073589573L;

   private Ping() {
   }

   public String getClientInstanceId() {
      return clientInstanceId;
   }
   public static Ping instance=new Ping();
}
