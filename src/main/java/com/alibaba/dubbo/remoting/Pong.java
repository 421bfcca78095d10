/*
 * Heartbeat reply from a server, carrying the cluster name joined with the application name and,
 * for replies built by create, the ids of requests still being handled for the asking client.
 */
package com.alibaba.dubbo.remoting;

import com.alibaba.dubbo.remoting.exchange.support.HandlingStatus;

import java.io.Serializable;

import kd.bos.instance.Instance;

/**
 * 服务端发起心跳返回时候的服务端应用实例
 */
public class Pong implements Serializable {
   private static final long serialVersionUID = 378590286073589573L;
   private String msInstanceId ;//集群名+应用名
   private Long[] processingIds;//客户端应用实例正在处理中的请求

   private Pong() {
   }

   private Pong(String id) {
      msInstanceId = id;
   }

   private Pong(String id, String clientInstanceId) {
      msInstanceId = id;
      // A snapshot taken once here; requests that begin or end later are not reflected in this
      // reply.
      this.processingIds = HandlingStatus.getProcessingList(clientInstanceId);
   }

   public String getMsInstanceId() {
      return msInstanceId;
   }
   public Long[] getProcessingIds() {
      return processingIds;
   }

   public static Pong instance= new Pong(Instance.getClusterName()+Instance.getAppName());
   public static Pong create(String clientInstanceId){
      return new Pong(instance.msInstanceId, clientInstanceId);
   }
}
