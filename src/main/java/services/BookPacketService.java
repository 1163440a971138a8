package services;

/**
 * 送书数据服务（GuiceModule 提供的单例；接口随用到的页面加入）
 */
public class BookPacketService {
}
