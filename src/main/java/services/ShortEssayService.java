package services;

/**
 * 短文章服务（GuiceModule 提供的单例；接口随用到的页面加入）
 */
public class ShortEssayService {
}
