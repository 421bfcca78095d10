package kd.bos.algo.storage.ceph;

import java.io.InputStream;

/** swift的存储需要的接口 */
public interface ICephStorageService {

	/**
	 * 删除存储器
	 * 
	 * @param bucketName
	 *            删除的存储器名称
	 * @return 是否删除成功,true/false
	 */
	public boolean deleteBucket(String bucketName);

	/**
	 * 检测存储器对象是否存在
	 * 
	 * @param bucketName
	 *            存储器名称
	 * @return 是否存在,true/false
	 */
	public boolean isBucketExists(String bucketName);

	/**
	 * 创建容器
	 * 
	 * @param bucketName
	 *            容器名称
	 */
	public void createBucket(String bucketName);

	/**
	 * 新建对象
	 * 
	 * @param containerName
	 *            容器名称
	 * @param objectName
	 *            文件名
	 * @param data
	 *            数据
	 */
	public boolean saveData(String containerName, String objectName, byte[] data);

	/**
	 * 获取对象内容
	 * 
	 * @param containerName
	 *            容器名称
	 * @param objectName
	 *            对象名称
	 * @return 输入流
	 */
	public InputStream getObject(String containerName, String objectName);

}
